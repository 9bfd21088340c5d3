package com.dalvero.myedit.preference;

public final class PreferenceUtilKt {
  /**
   * 배경 이미지 사용이 켜져 있고 경로가 비어 있지 않은지 확인
   */
  public static final boolean isBackgroundImageSet() {
    Pref pref = Pref.INSTANCE;
    // The path length is checked only when the flag is on, since && short-circuits.
    return pref.getUseBackgroundImage() && pref.getBackgroundImagePath().length() > 0;
  }
}
