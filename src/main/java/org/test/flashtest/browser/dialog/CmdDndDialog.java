/*
 * Asks whether data dropped on a destination path should be copied or moved, and reports the
 * choice through a ResultCallback2. showConfirm fills the fields and shows the dialog, which makes
 * onCreate bind the views, size the window and register a receiver for storage-removal broadcasts.
 * The option button opens UnZipOptionDialog to change the shared AppSettings copy type, which is
 * saved to preferences and echoed in the copy-option label. The receiver is unregistered by
 * onCancel or onStop, whichever runs first.
 */
package org.test.flashtest.browser.dialog;

import dialog.ResultCallback2;
import prefs.AppPrefs;
import settings.AppSettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;

public class CmdDndDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Shown in dataView and destPathView; showConfirm sets them before show() so onCreate can read
     * them.
     */
    private String dataInfo, destPath;
    /**
     * selection null : cancel <br/>
     * selection 1 : copy <br/>
     * selection 2 : move <br/>
     */
    private ResultCallback2 resultCallback;
    /**
     * Registered in onCreate and set to null once unregistered, so onCancel and onStop never
     * unregister it twice.
     */
    private MediaEventReceiver mediaReceiver;
    private boolean lightTheme;
    private TextView dataView;
    private TextView destPathView;
    private Button copyButton;
    private Button moveButton;
    private Button cancelButton;
    private ImageButton optionButton;
    private TextView copyOptionView;


    private final String TAG = "CmdDndDialog";
    /**
     * Used for strings, system services and the receiver; registration and unregistration both go
     * through this same context.
     */
    private Context context;

    /**
     * Registering as cancel listener makes a back-key or other cancel report null to the callback.
     */
    public CmdDndDialog(Context context) {
        super(context, R.style.Theme_TitledDialog);
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Label is the "file already exists" string plus the word for AppSettings copyType: 0 skip, 1
     * overwrite, 2 rename. Any other value empties the label and hides the view. It needs
     * copyOptionView, so it can only run after onCreate.
     */
    private void updateCopyOptionText() {
        String desc = context.getString(R.string.file_already_exist) + " ";
        switch (AppSettings.getInstance().copyType) {
            case 0:
                desc = desc + context.getString(R.string.skip_capital);
                break;
            case 1:
                desc = desc + context.getString(R.string.overwrite_capital);
                break;
            case 2:
                desc = desc + context.getString(R.string.rename_capital);
                break;
            default:
                desc = "";
                break;
        }
        if (desc.length() > 0) {
            copyOptionView.setVisibility(View.VISIBLE);
            copyOptionView.setText(desc);
        } else copyOptionView.setVisibility(View.GONE);
    }

    /**
     * Fields are assigned before show() because show() runs onCreate, which copies dataInfo and
     * destPath into the views. Touching outside is disabled, so the dialog closes only through the
     * buttons, a cancel or a storage event.
     */
    public static CmdDndDialog showConfirm(Context context, String title, String data, String destPath, ResultCallback2 callback) {
        CmdDndDialog dlg = new CmdDndDialog(context);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setTitle(title);
        dlg.dataInfo = data;
        dlg.destPath = destPath;
        dlg.resultCallback = callback;
        dlg.show();
        return dlg;
    }

    /**
     * Runs for back-key and cancel() but not for dismiss(), so the button paths, which dismiss,
     * report their own result and the callback fires once per close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        resultCallback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Copy and move report Integer[]{1} and Integer[]{2}, cancel reports null, and the option
     * button leaves the dialog open.
     */
    @Override
    public void onClick(View v) {
        if (copyButton == v) {
            resultCallback.run(new Integer[]{1});
            dismiss();
        } else if (moveButton == v) {
            resultCallback.run(new Integer[]{2});
            dismiss();
        } else if (cancelButton == v) {
            resultCallback.run(null);
            dismiss();
        } else if (optionButton == v) {
            // The option dialog's second selection becomes the new copy type; it is stored in
            // AppSettings and under the preference key so it persists, then the label is
            // refreshed. A null or shorter result changes nothing.
            UnZipOptionDialog.showOptions(context, UnZipOptionDialog.MODE_NO_OPTIONS,
                    AppSettings.getInstance().viewType, AppSettings.getInstance().copyType, new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            onOptionSelected((Integer[]) result);
                        }

                        public void onOptionSelected(Integer[] selections) {
                            if (selections != null && selections.length >= 2) {
                                AppSettings.getInstance().copyType = selections[1];
                                AppPrefs.setIntPref(CmdDndDialog.this.context, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);
                                updateCopyOptionText();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // show an icon on the left of the title
        this.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        // Window features must be requested before content is added, which is why requestFeature
        // precedes super.onCreate and setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_dnd_confirm_dialog);

        lightTheme = ThemeUtil.isUsingLightTheme(context);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Width is the screen width less ScreenUtil's pixel value for 20 dp; if that value is 60
        // px on a 1080 px screen, the dialog is 1020 px wide, with height wrapping its content.
        int margin_in_pixel = (int) ScreenUtil.convertDpToPixel(context, 20);
        int lw = dm.widthPixels - margin_in_pixel;
        int lh = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.getWindow().setLayout(lw, lh);


        mediaReceiver = new MediaEventReceiver();
        // From API 33 the overload with an export flag is used; exported lets the system's media
        // broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }


        dataView = (TextView) findViewById(R.id.dataTv);
        destPathView = (TextView) findViewById(R.id.destPathTv);
        copyOptionView = (TextView) findViewById(R.id.copyOptionTv);
        copyButton = (Button) findViewById(R.id.copyBtn);
        moveButton = (Button) findViewById(R.id.moveBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);
        if (lightTheme)
            optionButton.setImageResource(R.drawable.settings_black_48);

        dataView.setText(dataInfo);
        destPathView.setText(destPath);
        copyOptionView.setTextColor(ColorUtil.getAccentColor(context));
        updateCopyOptionText();
        // Repeats the constructor's registration of the same listener.
        setOnCancelListener(this);

        copyButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismiss also leads here, so broadcasts stop once the dialog leaves the screen; the null
        // check skips this if onCancel already unregistered.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }


    /**
     * A BroadcastReceiver that listens for events that relate to the
     * availability of external storage.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        /**
         * The file scheme is needed because a filter with no data scheme matches only intents
         * without data, and these media broadcasts carry the volume's path as a file URI.
         */
        public IntentFilter createIntentFilter() {
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            commandFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            commandFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            commandFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            commandFilter.addDataScheme("file");
            return commandFilter;
        }

        /**
         * Reports null and dismisses only while showing and when the context is not a finishing
         * Activity; dismiss is wrapped so a failure is just logged. Dismiss does not fire
         * onCancel, so the callback runs once and onStop unregisters the receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);
            // Close the dialog when the sd-card is removed
            if (isShowing() && (CmdDndDialog.this.context == null || !(CmdDndDialog.this.context instanceof Activity) || !((Activity) CmdDndDialog.this.context).isFinishing())) {
                resultCallback.run(null);
                try {
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }
}
