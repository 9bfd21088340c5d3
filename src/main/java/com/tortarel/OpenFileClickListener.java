/*
 * Snackbar action that opens the saved image in a viewer app, using the URL held by its
 * ShareOrOpenCallback.
 */
package com.tortarel;

import android.view.View;

class OpenFileClickListener implements View.OnClickListener {
  final ShareOrOpenCallback shareOrOpenCallback;

  OpenFileClickListener(ShareOrOpenCallback shareOrOpenCallback) {
    this.shareOrOpenCallback = shareOrOpenCallback;
  }

  @Override
  public void onClick(View v) {
    shareOrOpenCallback.imageSaveCallback.activity.openImageInApp(shareOrOpenCallback.filePath);
  }
}
