/*
 * Handles the answer from the save-completed dialog. It shares the saved file on true, or shows a
 * success snackbar with an open action on false.
 */
package com.tortarel;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.Util;

import dialog.ResultCallback2;

/**
 * Keeps the save callback, to reach the activity and the file, and the media-provider URL used by
 * the open action.
 */
class ShareOrOpenCallback extends ResultCallback2 {
  final ImageSaveCallback imageSaveCallback;
  final String filePath;

  ShareOrOpenCallback(ImageSaveCallback imageSaveCallback, String filePath) {
    this.imageSaveCallback = imageSaveCallback;
    this.filePath = filePath;
  }

  @Override
  public void run(Object result) {
    // The result is unboxed for the comparison, so a null result would throw instead of taking the
    // else branch.
    Boolean ret = (Boolean) result;
    if (ret == true) {
      // The share helper takes a list, so the single saved file is wrapped in one.
      ArrayList fileList = new ArrayList();
      fileList.add(imageSaveCallback.file);
      Util.sendFileToOtherApp(imageSaveCallback.activity, fileList, "");
    } else {
      Snackbar.make(imageSaveCallback.activity.coordinatorLayout, imageSaveCallback.activity.getString(R.string.success), Snackbar.LENGTH_LONG)
          .setAction(imageSaveCallback.activity.getString(R.string.open_btn), new OpenFileClickListener(this))
          .show();
    }

  }
}
