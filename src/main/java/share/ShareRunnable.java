/*
 * Last step of the zip-and-send path, run on the main thread after ZipRunnable has written a
 * non-empty archive: it reaches the listener's sender and context through the ZipRunnable, shows a
 * completion toast and shares the file, logging any failure.
 */
package share;

import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

class ShareRunnable implements Runnable {
  final ZipRunnable zipRunnable;

  ShareRunnable(ZipRunnable zipRunnable) {
    this.zipRunnable = zipRunnable;
  }

  @Override
  public void run() {
    ZipAndSendListener listener = zipRunnable.listener;
    if (listener.sender.isActivityFinishing(listener.context)) {
      return;
    }
    try {
      ToastUtil.show(listener.context, R.string.kakao_send_completed_zip, Toast.LENGTH_SHORT);
      listener.sender.shareZipFile(listener.context, zipRunnable.file);
    } catch (Exception e) {
      LogUtil.logError(e);
    }
  }
}
