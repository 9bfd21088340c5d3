/*
 * Shows a titled dialog with three background choices (fill color, camera, album) and reports the
 * choice to the callback as 1, 2 or 3, or as null when the dialog is cancelled. showDialog must
 * run first, because it stores the callback and the dialog that onClick and dismissDialog use
 * later. Every path that reports a result also dismisses the dialog. onTouch only changes the
 * alpha of an ImageView while it is pressed.
 */
package app.paint2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ThemeUtil;

public class BackgroundPickerDialog implements View.OnClickListener, View.OnTouchListener {

    private AlertDialog dialog;
    private ResultCallback2 callback;

    /**
     * Nulls the field after dismissing, so any later call does nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showDialog(Context context, final ResultCallback2 callback) {
        this.callback = callback;
        String title = context.getString(R.string.paint_select_a_backgroud);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup bgSelectLayout = (ViewGroup) inflater.inflate(R.layout.paint_select_bg, null, false);

        ViewGroup layout_fillColor = (ViewGroup) bgSelectLayout.findViewById(R.id.fillColorLayout);
        ViewGroup layout_camera = (ViewGroup) bgSelectLayout.findViewById(R.id.cameraLayout);
        ViewGroup layout_album = (ViewGroup) bgSelectLayout.findViewById(R.id.albumLayout);

        layout_fillColor.setOnClickListener(this);
        layout_camera.setOnClickListener(this);
        layout_album.setOnClickListener(this);

        RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(context);

        builder.setTitle(title);
        builder.setView(bgSelectLayout);

        // Cancelling reports null, which lets the caller tell a cancel apart from the values 1 to
        // 3.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
                dismissDialog();
            }
        });
        // Uses icon index 0 by default and index 2 under a light theme.
        int icon = DialogHelper2.getInfoIcon(0);
        builder.setIcon(ThemeUtil.isUsingLightTheme(context) ? DialogHelper2.getInfoIcon(2) : icon);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // A view whose id matches none of the three still dismisses the dialog, without calling
        // back.
        int id = v.getId();
        if (id == R.id.fillColorLayout) {
            this.callback.run(1);
        } else if (id == R.id.cameraLayout) {
            this.callback.run(2);
        } else if (id == R.id.albumLayout) {
            this.callback.run(3);
        }
        dismissDialog();
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        if (v instanceof ImageView) {
            // Alpha is 50 of 255 while the finger is down and goes back to fully opaque on up,
            // cancel or outside. Returning false leaves the event for the click listener.
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((ImageView) v).setAlpha(50);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    ((ImageView) v).setAlpha(255);
                    break;
            }
        }
        return false;
    }
}
