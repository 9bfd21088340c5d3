/*
 * Before files go to a fixed share target, a dialog lets the user send them as they are through
 * the caller's callback, or first pack them into one ZIP and share that. The ZIP path runs from
 * ZipClickListener, which checks size and free space on the UI thread, to ZipTask on a
 * BackgroundThread, which writes the archive, then to ZipDoneNotifier posted to the app's main
 * handler, which calls shareZipFile. Each stage returns early if the context is a finishing
 * Activity.
 */
package app.norlario;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import zipreader.ArchiveReader;
import zipmodel.ZipParameters;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;
import prefs.StoragePaths;
import dialog.ResultCallback2;

public class ZipShareHelper {

  /**
   * Only an Activity can be finishing; any other Context is treated as still usable.
   */
  final boolean isActivityFinishing(Context context) {
    if (context instanceof Activity && ((Activity) context).isFinishing())
      return true;
    return false;
  }

  /**
   * Sends the archive as an ACTION_SEND stream, wrapped in a chooser; Urix builds the Uri and is
   * also given the intent.
   */
  final void shareZipFile(Context context, File zipFile) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    Uri outUri = Urix.fromFile(zipFile, intent);
    intent.putExtra(Intent.EXTRA_STREAM, outUri);
    // Android looks for URIs in the ClipData when it applies permission-grant flags, so the Uri is
    // attached there as well in this mode.
    if (Urix.mustUseUrix()) {
      ClipData clipData = ClipData.newRawUri("", outUri);
      intent.setClipData(clipData);
    }
    intent.putExtra(Intent.EXTRA_TITLE, zipFile.getName());
    intent.setType("application/zip");
    // Limiting the package makes the chooser show only that one app's targets.
    intent.setPackage("com.kakao.talk");
    context.startActivity(Intent.createChooser(intent, "공유"));
  }

  /**
   * kakao 전송 하기에 앞어 표시하는 팝업
   */
  public void showSendConfirmDialog(final Context context, ArrayList<File> files, final ResultCallback2 callback) {
    // Nothing is shown for an Activity that is closing.
    if (isActivityFinishing(context))
      return;
    boolean useLightTheme = ThemeUtil.isUsingLightTheme(context);

    // Copied so later changes to the caller's list do not change what gets zipped.
    final ArrayList<File> listFiles = new ArrayList<File>(files);
    String notSupportedFiles = context.getString(R.string.kakao_send_not_support_file_type);
    String maxSize = context.getString(R.string.kakao_send_senable_archive_max_size);
    String message = String.format(context.getString(R.string.kakao_send_archive_exaplain), notSupportedFiles,
        maxSize);

    // The format string must contain the inserted text, since an indexOf result of -1 would give
    // setSpan an invalid range.
    int s1 = message.indexOf(notSupportedFiles);
    int e1 = s1 + notSupportedFiles.length();
    SpannableStringBuilder ssb = new SpannableStringBuilder(message);
    if (useLightTheme)
      ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    else
      ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    ssb.setSpan(new UnderlineSpan(), s1, e1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    int s2 = message.indexOf(maxSize);
    int e2 = s2 + maxSize.length();
    // The max-size text gets a fixed absolute size and, below, the same theme-dependent color as
    // the first span.
    ssb.setSpan(new AbsoluteSizeSpan((int) ScreenUtil.convertDpToPixel(context, 15f)), s2, e2,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (useLightTheme)
      ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), s2, e2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    else
      ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), s2, e2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(context);
    builder.setTitle(R.string.confirmation);
    builder.setMessage(ssb);
    // Sends the original files, unzipped, through the caller's callback.
    builder.setPositiveButton(R.string.kakao_send_just_send, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (isActivityFinishing(context))
          return;
        callback.run(context);
      }
    });
    // Zips first; the listener gets the copied list.
    builder.setNegativeButton(R.string.kakao_send_after_zip_send, new ZipClickListener(this, context, listFiles));
    AlertDialog alert = builder.create();
    alert.show();
    // The buttons are styled only after show(), because AlertDialog creates them then and
    // getButton returns null before that.
    try {
      TextView tv = (TextView) alert.getButton(AlertDialog.BUTTON_POSITIVE);
      if (tv != null) {
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
    try {
      TextView tv = (TextView) alert.getButton(AlertDialog.BUTTON_NEGATIVE);
      if (tv != null) {
        Drawable d = ResourcesCompat.getDrawable(context.getResources(), R.drawable.zip_compressed_icon, null);
        tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
      }
    } catch (Exception e) {
      LogUtil.e(e);
    }
  }

  /**
   * An inner class, so it is created through helper.new; it runs the task off the UI thread.
   */
  class BackgroundThread extends Thread {

    private Runnable task;

    BackgroundThread(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      if (task != null)
        task.run();
    }
  }

  class ZipClickListener implements DialogInterface.OnClickListener {

    final ZipShareHelper helper;
    final Context context;
    final ArrayList<File> files;

    ZipClickListener(ZipShareHelper helper, Context context, ArrayList<File> files) {
      this.helper = helper;
      this.context = context;
      this.files = files;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      try {
        if (helper.isActivityFinishing(context)) {
          return;
        }

        // The temp folder is created even when the list turns out to be empty.
        File zipTempDir = new File(StoragePaths.tempDeleteDir + "/KakaoSend");
        if (!zipTempDir.exists()) {
          zipTempDir.mkdirs();
        }

        if (files.size() <= 0) {
          return;
        }

        // A millisecond timestamp names the archive, and any file already at that path is deleted
        // first.
        File outFile = new File(zipTempDir, "kakao_send_" + System.currentTimeMillis() + ".zip");
        if (outFile.exists()) {
          outFile.delete();
        }

        // File.length() gives 0 for a missing file. The sum is compared below with 314572800
        // bytes, which is 300 × 1024 × 1024.
        long totalSize = 0;
        ArrayList<File> selectedFiles = new ArrayList<File>();
        Iterator<File> iter = files.iterator();
        while (iter.hasNext()) {
          File f = iter.next();
          selectedFiles.add(f);
          totalSize += f.length();
        }
        // 300 MB upper limit for the archive contents
        if (totalSize > 314572800L) {
          ToastUtil.show(context, R.string.kakao_send_error_over_max_size, Toast.LENGTH_SHORT);
          return;
        }
        // Free space is checked only when the archive lands under primary external storage.
        if (outFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
          if (Environment.getExternalStorageDirectory().getUsableSpace() < totalSize) {
            ToastUtil.show(context, R.string.kakao_send_error_no_space_for_archive, Toast.LENGTH_SHORT);
            return;
          }
        }

        ToastUtil.show(context, R.string.kakao_send_start_zip, Toast.LENGTH_SHORT);
        // The success toast above appears before zipping begins, and the work moves to a
        // background thread.
        helper.new BackgroundThread(new ZipTask(this, outFile, selectedFiles)).start();
      } catch (Exception e) {
        LogUtil.e(e);
      }
    }

    /**
     * Builds the archive on the background thread and reports success back to the main thread.
     */
    class ZipTask implements Runnable {

      final ZipClickListener listener;
      final File file;
      final ArrayList<File> list;

      ZipTask(ZipClickListener listener, File file, ArrayList<File> list) {
        this.listener = listener;
        this.file = file;
        this.list = list;
      }

      @Override
      public void run() {
        try {
          // Checked again, since the user may have left the screen while the thread was starting.
          if (listener.helper.isActivityFinishing(listener.context)) {
            return;
          }
          ArchiveReader archivReader = new ArchiveReader(file.getAbsolutePath());
          ZipParameters zipParams = new ZipParameters();
          // Method 8 is Deflate in the ZIP format, here at middle level 5.
          zipParams.setCompressionMethod(8);
          zipParams.setCompressionLevel(5);
          archivReader.addFiles(list, zipParams);

          // Success means a non-empty output file; otherwise, and on exceptions, nothing is posted
          // and no completion toast appears.
          if (file.exists() && file.length() > 0) {
            ImageViewerApp.getInstance().mainHandler.post(new ZipDoneNotifier(this));
            return;
          }
        } catch (Exception e) {
          LogUtil.e(e);
        }

      }

      /**
       * Runs on the main handler, so the toast and the share intent start on the UI thread.
       */
      class ZipDoneNotifier implements Runnable {

        final ZipTask task;

        ZipDoneNotifier(ZipTask task) {
          this.task = task;
        }

        @Override
        public void run() {
          // The Activity may have finished while the archive was being written.
          if (task.listener.helper.isActivityFinishing(task.listener.context)) {
            return;
          }
          try {
            ToastUtil.show(task.listener.context, R.string.kakao_send_completed_zip, Toast.LENGTH_SHORT);
            task.listener.helper.shareZipFile(task.listener.context, task.file);
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }

      }
    }
  }

}
