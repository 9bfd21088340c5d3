/*
 * A settings dialog for the image resize screen, built with an ImagePreViewActivity and a
 * ResultCallback2. Its buttons open nested pickers for the size preset, the scale option, a custom
 * width and height, and the save folder, and each picker changes only this dialog's public fields.
 * The OK button alone copies those fields onto the activity and reports an array holding true. The
 * cancel button and cancelling the dialog report null, so changes made in the pickers are then
 * dropped. title is read in onCreate, so callers set it, along with the other public fields,
 * before the dialog is first shown.
 */
package org.test.flashtest.resizeimg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.resizeimg.skin.SkinSelectDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * 이미지 사이즈 변환 등의 설정을 변경하는 항목
 */
@Deprecated
public class ResizeOptDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Assigned in onCreate from the inflated layout, and null before it runs.
     */
    private Button imgSizeButton, fitButton, saveFolderButton, customSizeButton, okButton, cancelButton;

    private TextView titleView;

    /**
     * Index into R.array.image_resizes, chosen in showImageSizeDialog and copied to
     * activity.sizeType on OK.
     */
    public int sizeOption;

    /**
     * The custom size, limited to 10..2048 per side when set through showCustomSizeDialog.
     */
    public int width;
    public int height;
    /**
     * Index into R.array.scale_option, copied to activity.fitMode on OK.
     */
    public int scaleOption;
    /**
     * OK copies this flag into activity.saveToMediaStore; no control in this dialog changes it.
     */
    public boolean keepAspectRatio;
    /**
     * Replaced only by a chosen folder that exists, is a directory and is writable.
     */
    public String saveFolder;

    public String title;

    /**
     * Gets a one-element Boolean array holding true after OK, or null after any cancel.
     */
    private ResultCallback2 resultCallback;
    /**
     * Both fields are set by the constructor; every button and cancel handler dereferences them.
     */
    private ImagePreViewActivity activity;

    /**
     * Must run after the findViewById calls in onCreate, because the buttons are null before that.
     */
    private void bindListeners() {
        setOnCancelListener(this);

        imgSizeButton.setOnClickListener(this);
        fitButton.setOnClickListener(this);
        saveFolderButton.setOnClickListener(this);
        customSizeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_resize_opt);
        // Gives the window full width while its height follows the content; this is applied after
        // setContentView.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView = (TextView) findViewById(R.id.popupTitle);
        imgSizeButton = (Button) findViewById(R.id.imgSizeBtn);
        fitButton = (Button) findViewById(R.id.fitBtn);
        saveFolderButton = (Button) findViewById(R.id.saveFolderBtn);
        customSizeButton = (Button) findViewById(R.id.customSizeBtn);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);

        titleView.setText(title);

        bindListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        // Runs when the dialog is cancelled rather than dismissed, so the caller gets null and can
        // tell it apart from OK.
        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference. The first four open nested pickers and leave this
        // dialog open.
        if (imgSizeButton == v) {
            showImageSizeDialog();
        } else if (fitButton == v) {
            showScaleOptionDialog();
        } else if (saveFolderButton == v) {
            pickSaveFolder(saveFolder);
        } else if (customSizeButton == v) {
            showCustomSizeDialog();
        } else if (okButton == v) {
            // Settings reach the activity only at this point.
            activity.sizeType = sizeOption;
            activity.fitMode = scaleOption;
            activity.customWidth = width;
            activity.customHeight = height;
            activity.workingDir = saveFolder;
            activity.saveToMediaStore = keepAspectRatio;
            dismiss();
            // 업데이트가 되었음을 변경 완료
            resultCallback.run(new Boolean[] { true });
        } else if (cancelButton == v) {
            dismiss();
            resultCallback.run(null);
        }
    }

    /**
     * Lists R.array.image_resizes with the current sizeOption checked. Tapping an item stores its
     * index and closes the picker, and cancelling keeps the old value.
     */
    private void showImageSizeDialog() {
        String title = activity.getString(R.string.img_res_image_size);
        String[] imgSizeOptions = activity.getResources().getStringArray(R.array.image_resizes);
        SkinSelectDialog builder = new SkinSelectDialog(activity);

        builder.withTitle(title)
        .withCancelable(true)
        .withItems(imgSizeOptions, sizeOption, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SkinSelectDialog alert = (SkinSelectDialog) dialog;
                ResizeOptDialog.this.sizeOption = which;
                alert.dismiss();
            }
        })
        .show();
    }

    /**
     * Builds a vertical form with a label and a number-only EditText for width and one for height.
     * Each field is pre-filled with the current value and fully selected, so typing replaces it.
     * The EditTexts go into inputs in width-then-height order, and the OK handler reads them by
     * that index.
     */
    private void showCustomSizeDialog() {
        String title = activity.getString(R.string.img_res_image_size);
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(llp);
        layout.setOrientation(LinearLayout.VERTICAL);

        int margin = (int) ScreenUtil.convertDpToPixel(activity, 12);
        ViewGroup.MarginLayoutParams vglp = new ViewGroup.MarginLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Margins are 12dp on the left and top, half that on the right and none at the bottom, and
        // each child copies them into its own LayoutParams.
        vglp.setMargins(margin, margin, margin / 2, 0);

        RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(activity);

        builder.setTitle(title);

        final ArrayList<TextView> inputs = new ArrayList<TextView>();

        // default width, height
        String width = activity.getString(R.string.img_res_width) + ": (10 ~ 2048)";
        TextView tv = new TextView(activity);
        tv.setText(width);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(vglp);
        tv.setLayoutParams(vlp);
        layout.addView(tv);
        width = String.valueOf(this.width);
        final EditText input = new EditText(activity);
        input.setText(width);
        if (width.length() > 0) {
            input.setSelection(0, width.length());
        }
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        vlp = new LinearLayout.LayoutParams(vglp);
        input.setLayoutParams(vlp);
        inputs.add(input);
        layout.addView(input);

        String height = activity.getString(R.string.img_res_height) + ": (10 ~ 2048)";
        tv = new TextView(activity);
        tv.setText(height);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        vlp = new LinearLayout.LayoutParams(vglp);
        tv.setLayoutParams(vlp);
        layout.addView(tv);
        height = String.valueOf(this.height);
        final EditText input1 = new EditText(activity);
        input1.setText(height);
        if (height.length() > 0) {
            input1.setSelection(0, height.length());
        }
        input1.setSingleLine(true);
        input1.setInputType(InputType.TYPE_CLASS_NUMBER);
        vlp = new LinearLayout.LayoutParams(vglp);
        input1.setLayoutParams(vlp);
        inputs.add(input1);
        layout.addView(input1);

        builder.setView(layout);

        // Set up the buttons
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Both values must parse and fall within 10..2048 before either field changes.
                    // With width 800 and height 5, the height check returns and both old values
                    // stay. A non-numeric entry throws, is logged, and also leaves them unchanged.
                    int[] wh = new int[2];
                    try {
                        for (int i = 0; i < 2; i++) {
                            String s = inputs.get(i).getText().toString();
                            wh[i] = Integer.parseInt(s);
                            if (wh[i] < 10 || wh[i] > 2048) {
                                return;
                            }
                        }
                        ResizeOptDialog.this.width = wh[0];
                        ResizeOptDialog.this.height = wh[1];
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    // fall through
                case DialogInterface.BUTTON_NEGATIVE:
                    // Clears the list that holds the two EditTexts once the dialog is answered;
                    // the cancel listener below does the same.
                    inputs.clear();
                    break;
                }
            }
        };

        builder.setPositiveButton(R.string.ok, handler);
        builder.setNegativeButton(R.string.cancel, handler);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                inputs.clear();
            }
        });

        int icon = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(activity)) {
            icon = DialogHelper2.getInfoIcon(2);
        }
        builder.setIcon(icon);

        builder.show();
    }

    /**
     * Same picker pattern as showImageSizeDialog, over R.array.scale_option, writing the chosen
     * index to scaleOption.
     */
    private void showScaleOptionDialog() {
        String title = activity.getString(R.string.img_res_scale_opt);
        String[] ratioOptions = activity.getResources().getStringArray(R.array.scale_option);
        SkinSelectDialog builder = new SkinSelectDialog(activity);

        builder.withTitle(title)
        .withCancelable(true)
        .withItems(ratioOptions, scaleOption, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SkinSelectDialog alert = (SkinSelectDialog) dialog;
                ResizeOptDialog.this.scaleOption = which;
                alert.dismiss();
            }
        })
        .show();
    }

    /**
     * Protected, so only this package or a subclass can create it. The activity serves both as the
     * dialog's context and as the target of the settings copied on OK.
     */
    protected ResizeOptDialog(ImagePreViewActivity activity, ResultCallback2 resultCallback) {
        super(activity);
        this.activity = activity;
        this.resultCallback = resultCallback;
    }

    /**
     * Opens a folder browser at workFolder, or at a Temp folder on external storage when
     * workFolder is null or empty.
     */
    private void pickSaveFolder(String workFolder) {
        if (workFolder == null || workFolder.length() == 0) {
            workFolder = Environment.getExternalStorageDirectory() + "/Temp";
        }

        File dstFolder = new File(workFolder);
        if (!dstFolder.exists() || !dstFolder.isDirectory()) {
            // The browser opens at this path whether or not mkdirs succeeds.
            dstFolder.mkdirs();
        }

        CmdBrowserDialog.createDialog(activity, activity.getString(R.string.img_res_save_folder), dstFolder.getAbsolutePath(),
                4, "", false, new ResultCallback2() {

            @Override
            public void run(Object obj) {
                // The browser returns the chosen path as the first array element. A null or empty
                // array means nothing was picked, and saveFolder stays as it was.
                String[] result = (String[]) obj;
                if (result == null || result.length < 1) {
                    return;
                }

                File file = new File(result[0]);
                // A choice that is not an existing, writable directory only shows a toast and
                // leaves saveFolder unchanged.
                if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
                    ToastUtil.show(activity, activity.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                    return;
                }
                saveFolder = file.getAbsolutePath();
            }
        });
    }
}
