/*
 * Shows a brightness dialog with a preview image, a 0 to 100 seek bar and a percent label. When
 * the user lets go of the bar, the dialog window's own brightness changes to match. OK passes the
 * last applied value to the stored callback. Cancel and dismissal by back or outside touch pass
 * null. newInstance sets the fields and then calls showDialog, which creates the dialog that
 * setBrightness later changes, so showDialog has to run before any brightness change.
 */
package org.test.flashtest.viewer.comic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class BrightDialog implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnCancelListener {

    private AlertDialog dialog;
    private SeekBar brightnessSeekBar;
    private TextView percentText;
    /**
     * Percent from 0 to 100; the OK button reports it, so it holds the starting value until the
     * user first releases the seek bar.
     */
    private int brightness = 0;
    private ImageView previewImage;
    private Bitmap previewBitmap;
    private Activity activity;

    /**
     * 다이얼로그 결과값을 어떻게 처리할 지 저장하고 있음.
     */
    private ResultCallback2 resultCallback;
    /**
     * Read only in showDialog, so it has to be set before that call.
     */
    public String title;

    public BrightDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Maps the percent to the window's 0.0 to 1.0 screenBrightness, for example 57 to 0.57f. An
     * input of 0 becomes 0.01f so the window is never set to the darkest level. The field is saved
     * last, after the window has changed.
     */
    private void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        float value = ((float) brightness) / 100.0f;
        if (value == 0f)
            value = 0.01f;
        lp.screenBrightness = value;
        dialog.getWindow().setAttributes(lp);
        this.brightness = brightness;
    }

    /**
     * Sets the fields directly before showing, because showDialog reads title, previewBitmap and
     * brightness when it builds the views.
     */
    public static BrightDialog newInstance(Activity activity, String title, Bitmap bm, int brightness,
            ResultCallback2 resultCallback) {
        BrightDialog brightDialog = new BrightDialog(activity);
        brightDialog.previewBitmap = bm;
        brightDialog.brightness = brightness;
        brightDialog.resultCallback = resultCallback;
        brightDialog.title = title;
        brightDialog.showDialog();
        return brightDialog;
    }

    public void showDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.comicviewer_bright_dialog, null);
        previewImage = (ImageView) layout.findViewById(R.id.brightIv);
        percentText = (TextView) layout.findViewById(R.id.brightTv);
        brightnessSeekBar = (SeekBar) layout.findViewById(R.id.brightSeekbar);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        // The maximum is set before the progress so the starting value is placed on a 0 to 100
        // scale.
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setProgress(brightness);
        percentText.setText(brightness + "%");
        previewImage.setImageBitmap(previewBitmap);

        RoundCornerAlertBuilder dlgBuilder = new RoundCornerAlertBuilder(activity);
        dlgBuilder.setTitle(title);
        int icon = 0;
        icon = DialogHelper2.getInfoIcon(icon);
        if (ThemeUtil.isUsingLightTheme(activity))
            icon = DialogHelper2.getInfoIcon(2);
        dlgBuilder.setIcon(icon);
        dlgBuilder.setView(layout);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Passes the value from the last onStopTrackingTouch, or the starting value if
                    // the bar was never released; errors from the callback are logged and do not
                    // reach the dialog.
                    resultCallback.run(brightness);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    resultCallback.run(null);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        dlgBuilder.setCancelable(true);
        // Back or outside-touch dismissal reports null, the same as the Cancel button.
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    resultCallback.run(null);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        dialog = dlgBuilder.create();
        dialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        resultCallback.run(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Brightness and the label change only when a drag ends, not during it, since
     * onProgressChanged does nothing.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        setBrightness(progress);
        percentText.setText(progress + "%");
    }

}
