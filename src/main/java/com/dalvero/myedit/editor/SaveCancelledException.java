/*
 * Checked exception signalling a cancelled save, always with the message user_cancelled.
 */
package com.dalvero.myedit.editor;

public final class SaveCancelledException extends Exception {
  public SaveCancelledException() {
    super("user_cancelled");
  }
}
