/*
 * Holds three shared Object monitors for file, work-file and backup-file saves, exposed both as
 * static fields and through INSTANCE getters.
 */
package com.dalvero.myedit.util;

/**
 * 전역 파일 저장 동기화 락 모음.
 */
public final class GlobalLock {

  private GlobalLock() { }

  public static final GlobalLock INSTANCE = new GlobalLock();

  /**
   * The getters return the static fields, so both routes share one monitor.
   */
  public final Object getFileSaveLock() {
    return fileSaveLock;
  }

  public final Object getWorkFileSaveLock() {
    return workFileSaveLock;
  }

  public final Object getBakFileSaveLock() {
    return bakFileSaveLock;
  }

  public static final Object workFileSaveLock = new Object();

  public static final Object fileSaveLock = new Object();

  public static final Object bakFileSaveLock = new Object();

}
