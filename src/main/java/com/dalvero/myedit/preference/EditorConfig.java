package com.dalvero.myedit.preference;

/**
 * 에디터의 설정 상수.
 */
public final class EditorConfig {

  /**
   * Private constructor, so INSTANCE is the only instance; constants are read statically.
   */
  private EditorConfig() {}

  public static final EditorConfig INSTANCE = new EditorConfig();

  /** 최대 열 수 있는 탭 수 */
  public static final int MAX_OPEN_TABS = 10;

  /** 최대 복원 가능한 세션 수 */
  public static final int MAX_RESTORE_SESSIONS = 10;

  /** 기본 파일 인코딩 */
  public static final String DEFAULT_ENCODING = "UTF-8";
}
