package com.dalvero.myedit.util.charset;

import android.text.TextUtils;

import com.dalvero.myedit.util.LogUtil;
import com.ibm.icu.text.CharsetDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class CharsetUtils {

  public static final String DEFAULT_CHARSET = "UTF-8";

  /**
   * 파일의 캐릭터셋 인코딩을 가져옵니다.
   * @param filePath 대상 파일
   * @return 파일 인코딩
   */
  public String getCharset(String filePath) {
    // Never returns empty; an unreadable, missing or empty file and an empty locale result all end
    // as UTF-8.
    String charset = "";
    CharsetDetector detector = new CharsetDetector();
    byte[] buffer = new byte[2048]; // 2K 가져옴
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(new File(filePath));
      // Only this single read is used, so detection sees at most 2048 bytes and possibly fewer.
      int bufferLength = inputStream.read(buffer);
      if (bufferLength > 0) { // 읽은 길이가 0보다 큰 경우
        detector.setText(java.util.Arrays.copyOf(buffer, bufferLength)); // 판별하고자 하는 바이트 배열/길이
        charset = detector.detect().getName(); // 판별된 캐릭터셋 이름
        // 캐릭터셋이 없거나 지원하지 않는 캐릭터셋이면 로케일 기본 캐릭터셋을 적용
        if (charset == null || !Charset.isSupported(charset)) {
          charset = LocaleToCharsetMap.getCharset(Locale.getDefault());
        } else {
          LogUtil.d(charset);
        }
      }
    } catch (Exception e) {
      // Any failure, including a missing file, is only logged and leaves charset empty for the
      // fallback below.
      LogUtil.e(e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          LogUtil.e(e);
        }
      }
    }
    if (TextUtils.isEmpty(charset)) {
      charset = DEFAULT_CHARSET;
    }
    return charset;
  }

}
