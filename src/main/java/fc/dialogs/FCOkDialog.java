/*
 * Shows a one-button message dialog and reports through a ResultCallback2: Boolean.TRUE when OK is
 * pressed, null on back/outside cancel or when storage is ejected, removed, unmounted or shared.
 * createAndShow sets the title, message and callback before show(), because show() runs onCreate,
 * which registers the storage receiver and fills the views from those fields.
 */
package fc.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

public class FCOkDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private final String tag = "FCOkDialog";

    private Context context = null;
    private Button okButton = null;
    private TextView titleView = null;
    private TextView messageView = null;

    private ResultCallback2 callback = null;

    private String title = null;
    private String message = null;

    /**
     * Set to null once unregistered so onCancel and onStop never unregister it twice, which would
     * throw IllegalArgumentException.
     */
    private OkMediaReceiver receiver = null;

    public FCOkDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.okBtn);
        titleView = (TextView) findViewById(R.id.titleTv);
        messageView = (TextView) findViewById(R.id.messageTv);

        okButton.setOnClickListener(this);
        titleView.setText(title);
        messageView.setText(message);
    }

    private void initResources() {
    }

    public static FCOkDialog createAndShow(Context context, String title,
                                           String msg, ResultCallback2 callback) {
        FCOkDialog dlg = new FCOkDialog(context);
        dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dlg.setTitle(title);
        dlg.title = title;
        dlg.message = msg;
        dlg.callback = callback;
        // show() triggers onCreate, so title and message must already be assigned.
        dlg.show();
        return dlg;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel path reports null and unregisters the receiver itself, so a later onStop
        // finds nothing left to unregister.
        callback.run(null);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            callback.run(Boolean.TRUE);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fc_ok_dialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        receiver = new OkMediaReceiver();
        // From API 33 on, registration takes an export flag; exported lets system media broadcasts
        // arrive.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, receiver.buildFilter());
        } else {
            context.registerReceiver(receiver, receiver.buildFilter(), Context.RECEIVER_EXPORTED);
        }
        setOnCancelListener(this);
        initResources();
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class OkMediaReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media intents carry a file: URI, and a filter with no data scheme would not match
            // them.
            intentFilter.addDataScheme("file");

            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(tag, "Received MEDIA event: " + intent);

            // Acts only while showing and while the host activity, if the context is one, is not
            // finishing.
            if (isShowing()) {
                // check context
                if (FCOkDialog.this.context != null
                        && FCOkDialog.this.context instanceof Activity) {
                    Activity activity = (Activity) FCOkDialog.this.context;
                    if (activity.isFinishing()) {
                        return;
                    }
                }
            } else {
                return;
            }

            // storage went away: report cancel and close the dialog
            callback.run(null);
            // Dismiss errors are logged so the receiver does not crash if the window is already
            // going away.
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

}
