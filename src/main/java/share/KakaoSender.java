/*
 * Shows a confirmation dialog before sharing files: one button hands control back to the caller's
 * callback, the other zips a copy of the file list on a worker thread and then shares the archive.
 * The zip path runs ZipAndSendListener on click, which starts a WorkerThread running ZipRunnable,
 * which posts ShareRunnable to the main thread, which calls shareZipFile here. isActivityFinishing
 * is checked at each of these hops so no step runs against a closing Activity.
 */
package share;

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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import dialog.ResultCallback2;

public class KakaoSender {

  public void showShareDialog(final Context context, ArrayList files, ResultCallback2 resultChallback) {
    if (isActivityFinishing(context)) {
      return;
    }
    boolean bDarkTheme = ThemeUtil.isDarkTheme(context);

    // Copies the list so later changes to the caller's list do not alter what gets zipped.
    final ArrayList md_files = new ArrayList(files);

    String not_support = context.getString(R.string.kakao_send_not_support_file_type);
    String max_size = context.getString(R.string.kakao_send_senable_archive_max_size);
    String message = String.format(context.getString(R.string.kakao_send_archive_exaplain), not_support, max_size);

    // Both inserted strings are located with indexOf, so only their first occurrence is styled,
    // and the spans assume each one appears in the formatted message.
    int index = message.indexOf(not_support);
    int end = index + not_support.length();

    SpannableStringBuilder html = new SpannableStringBuilder(message);
    // The colour depends on the theme so the emphasised text stays readable on both dark and light
    // backgrounds.
    if (bDarkTheme) {
      html.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      html.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    html.setSpan(new UnderlineSpan(), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    index = message.indexOf(max_size);
    end = index + max_size.length();
    html.setSpan(new AbsoluteSizeSpan((int) DensityUtil.toPixels(context, 15f)), index, end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (bDarkTheme) {
      html.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      html.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
    builder.setTitle(R.string.confirmation);
    builder.setMessage(html);
    builder.setPositiveButton(R.string.kakao_send_just_send, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The dialog can outlive its Activity, so the check is repeated when the button is
        // actually pressed.
        if (isActivityFinishing(context)) {
          return;
        }
        resultChallback.run(context);
      }
    });
    builder.setNegativeButton(R.string.kakao_send_after_zip_send, new ZipAndSendListener(this, context, md_files));

    AlertDialog dialog = builder.create();
    dialog.show();

    // Styling happens after show and is purely cosmetic, so any failure is only logged and the
    // dialog stays usable.
    try {
      TextView positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      if (positiveButton != null) {
        positiveButton.setTypeface(null, Typeface.BOLD);
        positiveButton.setPaintFlags(positiveButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      }
    } catch (Exception e) {
      LogUtil.logError(e);
    }

    try {
      TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
      if (negativeButton != null) {
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.zip_compressed_icon, null);
        negativeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
      }
    } catch (Exception e) {
      LogUtil.logError(e);
    }
  }

  /**
   * Contexts that are not Activities are never treated as finishing.
   */
  final boolean isActivityFinishing(Context context) {
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      return activity.isFinishing();
    } else {
      return false;
    }
  }

  /**
   * Builds a send intent carrying the archive with its zip MIME type and file name, restricted by
   * setPackage to a single app and presented through a chooser.
   */
  final void shareZipFile(Context context, final File file) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    Uri uri = Urix.fromFile(file, intent);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    // The same uri goes into ClipData only when Urix.mustUseUrix() asks for it; the
    // stream extra is always set.
    if (Urix.mustUseUrix()) {
      intent.setClipData(ClipData.newRawUri("", uri));
    }

    intent.putExtra(Intent.EXTRA_TITLE, file.getName());
    intent.setType("application/zip");
    intent.setPackage("com.kakao.talk");
    context.startActivity(Intent.createChooser(intent, "\uacf5\uc720"));
  }

  /**
   * Inner class, so it is created through a KakaoSender instance as sender.new WorkerThread; a
   * null task makes run do nothing.
   */
  class WorkerThread extends Thread {
    private Runnable task;

    WorkerThread(Runnable task) {
      super();
      this.task = task;
    }

    @Override
    public void run() {
      if (task != null) {
        task.run();
      }
    }
  }

}
