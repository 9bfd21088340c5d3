/*
 * Worker-thread step that compresses the chosen files into the target archive with zip4j, using
 * deflate at normal level. Only when the archive then exists and is non-empty does it post a
 * ShareRunnable to the app's main handler. It skips all work if the Activity is finishing, and on
 * any failure it logs the error and posts nothing.
 */
package share;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

class ZipRunnable implements Runnable {
  final File file;
  final ZipAndSendListener listener;
  final ArrayList files;

  ZipRunnable(ZipAndSendListener listener, File file, ArrayList files) {
    this.listener = listener;
    this.file = file;
    this.files = files;
  }

  @Override
  public void run() {
    try {
      if (listener.sender.isActivityFinishing(listener.context)) {
        return;
      }
      ZipFile zipper = new ZipFile(file.getAbsolutePath());

      ZipParameters option = new ZipParameters();
      // method 8 (deflate), level 5
      option.setCompressionMethod(CompressionMethod.DEFLATE);
      option.setCompressionLevel(CompressionLevel.NORMAL);
      zipper.addFiles(files, option);
      if (file.exists() && file.length() > 0) {
        // Posting to the main handler is needed because the share step shows a toast and starts an
        // Activity.
        Handler handler = ImageViewerApp.getInstance().mainHandler;
        handler.post(new ShareRunnable(this));
      }
    } catch (Exception e) {
      LogUtil.logError(e);
    }
  }
}
