/*
 * Asks the user to pick one of two ways of running media scans and stores the choice.
 * showLaunchDialog preselects an option from the caller's value or, when that value is 0, from the
 * "pref_media_scan_manner" preference. On OK it writes the chosen value to AppSettings and to the
 * preference, then passes it to the callback: 1 for the byOld option, 2 for the byNew option, and
 * 0 if nothing is checked. Cancel, dismiss and the negative button report null. The shared done
 * flag guards all three, so the callback runs once.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;
import org.test.flashtest.util.ThemeUtil;

import prefs.AppPrefs;

import settings.AppSettings;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class MediaScannerLaunchDialog extends RoundCornerAlertDialog {

    /**
     * The dialog is built in the constructor, so create returns the same instance each time.
     * Buttons added after create, as showLaunchDialog does, still attach to that dialog.
     */
    static public class Builder {
        private MediaScannerLaunchDialog dialog;

        public Builder(Context context) {
            dialog = new MediaScannerLaunchDialog(context);
        }

        public MediaScannerLaunchDialog create() {
            return dialog;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
            return this;
        }
    }

    private Context context;
    private RadioGroup radioGroup;
    private AppCompatRadioButton byOldButton;
    private AppCompatRadioButton byNewButton;
    /**
     * Shared by all four listeners through getDoneFlag. Once it is true, cancel, dismiss and the
     * negative button report nothing.
     */
    private AtomicBoolean done = new AtomicBoolean(false);

    protected MediaScannerLaunchDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup customView = (ViewGroup) inflater.inflate(R.layout.media_scanner_launch_dialog, null);

        radioGroup = (RadioGroup) customView.findViewById(R.id.selectRG);
        byOldButton = (AppCompatRadioButton) customView.findViewById(R.id.byOldRadio);
        byNewButton = (AppCompatRadioButton) customView.findViewById(R.id.byNewRadio);

        // The custom layout fills the dialog with no spacing. The static listeners read its radio
        // fields through the dialog reference.
        setView(customView, 0, 0, 0, 0);
    }

    public static MediaScannerLaunchDialog showLaunchDialog(Context context, String title, int select, ResultCallback2 callback) {
        if (select == 0) {
            // With no stored preference the default is 1, so select 0 ends up checking the byOld
            // option. The value read is also copied into AppSettings.
            int value = AppPrefs.getIntOr(context, "pref_media_scan_manner", 1);
            AppSettings.getInstance().mediaScanManner = value;
            select = value;
        }

        Builder builder = new Builder(context);
        final MediaScannerLaunchDialog dialog = builder.create();

        // Cancel, the dismiss listener and the negative button each report a null result, but only
        // while done is still false.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!dialog.getDoneFlag().get()) {
                    dialog.getDoneFlag().set(true);
                    callback.run(null);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dialog.getDoneFlag().get()) {
                    dialog.getDoneFlag().set(true);
                    callback.run(null);
                }
            }
        });

        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The flag is set first because the button press also dismisses the dialog. The
                // onDismiss that follows must not report null after this result.
                dialog.getDoneFlag().set(true);

                int id = dialog.radioGroup.getCheckedRadioButtonId();
                int type = 0;
                // Any other checked id, including none, gives type 0, and 0 is still saved to
                // AppSettings and the preference.
                if (id == dialog.byOldButton.getId()) {
                    type = 1;
                } else if (id == dialog.byNewButton.getId()) {
                    type = 2;
                } else {
                    type = 0;
                }

                AppSettings.getInstance().mediaScanManner = type;
                AppPrefs.setIntPref(ImageViewerApp.getInstance(), "pref_media_scan_manner", type);
                callback.run(type);
            }

        });

        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (!dialog.getDoneFlag().get()) {
                    dialog.getDoneFlag().set(true);
                    callback.run(null);
                }
            }
        });

        dialog.setTitle(title);
        int iconRedId = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(context)) {
            iconRedId = DialogHelper2.getInfoIcon(2);
        }

        dialog.setIcon(iconRedId);

        switch (select) {
        // default shares case 0, so a select value other than 1 or 2 leaves both radios unchecked.
        default:
        case 0:
            break;
        case 1:
            dialog.radioGroup.check(dialog.byOldButton.getId());
            break;
        case 2:
            dialog.radioGroup.check(dialog.byNewButton.getId());
            break;
        }

        dialog.show();
        return dialog;
    }

    public AtomicBoolean getDoneFlag() {
        return done;
    }
}
