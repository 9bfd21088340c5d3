/*
 * Methods an editor host provides: a background image view, a toolbar title and subtitle, and a
 * file explorer.
 */
package com.dalvero.myedit.editor;

import com.dalvero.myedit.custom.BackgroundImageView;

public interface EditorHostActivity {
  BackgroundImageView getBackgroundImageView();
  void setCustomToolbarTitle(String title, String subtitle);
  void showFileExplorer();

  final class DefaultImpls {
    /**
     * Always returns null, whatever activity is given.
     */
    public static BackgroundImageView getBackgroundImageView(EditorHostActivity activity) {
      return null;
    }
  }
}
