/*
 * Click handler for the zip option: it checks the selected files against a size cap and, for
 * external storage, against free space, then starts a worker thread that zips them into a new
 * timestamped archive. Its sender, context and file list are read later by ZipRunnable and
 * ShareRunnable.
 */
package share;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import prefs.StoragePaths;

class ZipAndSendListener implements DialogInterface.OnClickListener {

  final KakaoSender sender;
  final Context context;
  final ArrayList files;

  ZipAndSendListener(KakaoSender kakaoSender, Context context, ArrayList files) {
    sender = kakaoSender;
    this.context = context;
    this.files = files;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    try {
      if (sender.isActivityFinishing(context)) {
        return;
      }

      File dstFolder = new File(StoragePaths.rootDir + "/KakaoSend");
      if (!dstFolder.exists()) {
        dstFolder.mkdirs();
      }

      // An empty list does nothing at all, with no toast and no thread.
      if (files.size() > 0) {
        // The millisecond timestamp keeps names distinct; any leftover file with the same name is
        // deleted first.
        File zipFile = new File(dstFolder, "kakao_send_" + System.currentTimeMillis() + ".zip");
        if (zipFile.exists()) {
          zipFile.delete();
        }

        long totalSize = 0;
        ArrayList selectedFiles = new ArrayList<File>();
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
          File file = (File) iterator.next();
          selectedFiles.add(file);
          // File.length returns 0 for a missing file, so such entries add nothing to the total.
          totalSize += file.length();
        }

        // 300 MB
        if (totalSize > 314572800L) {
          ToastUtil.show(context, R.string.kakao_send_error_over_max_size, Toast.LENGTH_SHORT);
          return;
        }

        // Free space is checked only when the archive lands under external storage, and it is
        // compared against the uncompressed total.
        if (zipFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
          long freeSpace = Environment.getExternalStorageDirectory().getUsableSpace();
          if (freeSpace < totalSize) {
            ToastUtil.show(context, R.string.kakao_send_error_no_space_for_archive, Toast.LENGTH_SHORT);
            return;
          }
        }

        // zip
        ToastUtil.show(context, R.string.kakao_send_start_zip, Toast.LENGTH_SHORT);

        KakaoSender.WorkerThread thread = sender.new WorkerThread(
            new ZipRunnable(this, zipFile, selectedFiles));
        thread.start();
      }
    } catch (Exception e) {
      LogUtil.logError(e);
    }
  }

}
