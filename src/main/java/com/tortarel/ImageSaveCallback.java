/*
 * Receives the result of the editor's save. It always closes the progress dialog first, then shows
 * a failure snackbar, or registers the saved file with the media provider and asks whether to
 * share or open it through ShareOrOpenCallback.
 */
package com.tortarel;

import com.google.android.material.snackbar.Snackbar;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.StringUtils;

import app.dialog.DialogHelper2;

class ImageSaveCallback implements PhotoEditor.OnSaveListener {
  /**
   * The activity supplies the dialog, the snackbar anchor and the context; file is the JPEG path
   * chosen in saveImage.
   */
  final FiltersActivity activity;
  final File file;

  ImageSaveCallback(FiltersActivity activity, File file) {
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onFailure(Exception exception) {
    activity.dismissProgressDialog();
    Snackbar snackbar = Snackbar.make(activity.coordinatorLayout, activity.getString(R.string.fail), Snackbar.LENGTH_LONG);
    snackbar.show();
  }

  @Override
  public void onSuccess(String imagePath) {
    activity.dismissProgressDialog();
    if (StringUtils.isNotNull(imagePath)) {
      /**add image content provider */
      String url = BitmapUtil.insertImage(activity.getContentResolver(), file, file.getName(), null);

      String title = activity.getString(R.string.convert_completed);
      StringBuilder msg = new StringBuilder();
      msg.append(String.format(activity.getString(R.string.msg_imagefile_converted), file));
      // The boolean result of this dialog decides in ShareOrOpenCallback between sharing and
      // offering to open.
      DialogHelper2.showBooleanConfirmDialog(activity, title, msg.toString(), false, new ShareOrOpenCallback(this, url));
    }
  }

}
