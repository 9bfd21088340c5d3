/*
 * Shows a print settings dialog that collects four margins plus either a fit-or-fill scale choice
 * (image mode) or a line range (text mode), and reports them through IOptionChangeListener when OK
 * is pressed. setImageMode must be called before the dialog is first created. onCreate reads the
 * flag once to choose which section is visible and whether the range listener is attached, and
 * onClick reads it again to pick the callback. The listener is cleared after it is called or when
 * Cancel is pressed, so each setOptionChangeListener call yields at most one report.
 */
package org.test.flashtest.util.print;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.LogUtil;

public class PrintSettingDialog extends RoundCornerDialog implements View.OnClickListener {
    private Button mOkBtn, mCancelBtn;
    private RadioGroup mRangeRG;
    private EditText mEditStartLine, mEditEndLine;
    private RadioGroup mScaleModeRB;
    private EditText mEditLeftInput, mEditTopInput, mEditRightInput, mEditBottomInput;
    private ViewGroup mScaleModeLayout, mRangeModeLayout;
    /**
     * Chooses between the image and text variants; false until setImageMode(true) is called.
     */
    private boolean mIsImageMode;
    private IOptionChangeListener mOptionChangeListener;


    public PrintSettingDialog(@NonNull Context context) {
        super(context);
    }

    public PrintSettingDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected PrintSettingDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Returns the default for null or empty input; otherwise it trims and parses the text. A
     * malformed or out-of-range number is logged and the default returned, so " 12" gives 12 and
     * "abc" gives defIntValue.
     */
    private int parseInt(String value, int defIntValue) {
        int retValue = defIntValue;
        try {
            if (value != null && value.length() > 0) {
                retValue = Integer.parseInt(value.trim());
            }
        } catch (NumberFormatException e) {
            LogUtil.e(e);
        }
        return retValue;
    }

    @Override
    public void onClick(View v) {
        if (mOkBtn == v) {
            if (mOptionChangeListener != null) {
                // Blank or malformed margin fields count as 0.
                int left = parseInt(mEditLeftInput.getText().toString().trim(), 0);
                int top = parseInt(mEditTopInput.getText().toString().trim(), 0);
                int right = parseInt(mEditRightInput.getText().toString().trim(), 0);
                int bottom = parseInt(mEditBottomInput.getText().toString().trim(), 0);
                if (mIsImageMode) {
                    // 1 = fit, 2 = fill
                    int scaleMode = 1;
                    if (mScaleModeRB.getCheckedRadioButtonId() == R.id.fillRB) {
                        scaleMode = 2;
                    }
                    mOptionChangeListener.onImageOptionChanged(left, top, right, bottom, scaleMode);
                } else {
                    // Unless the range button is checked, the listener gets 1 and -1; when it is
                    // checked, a blank or malformed field still falls back to that same value.
                    int startLine = 1;
                    int endLine = -1;
                    if (mRangeRG.getCheckedRadioButtonId() == R.id.rangeRB) {
                        startLine = parseInt(mEditStartLine.getText().toString(), startLine);
                        endLine = parseInt(mEditEndLine.getText().toString(), endLine);
                    }
                    mOptionChangeListener.onTextOptionChanged(left, top, right, bottom, startLine, endLine);
                }
                // Dropped after delivery, so this listener is not called again by a later OK.
                mOptionChangeListener = null;
            }
            // The dialog closes even when no listener is set, and the entered values are then
            // discarded.
            dismiss();
        } else if (mCancelBtn == v) {
            mOptionChangeListener = null;
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_print_settings);

        mScaleModeRB = (RadioGroup) findViewById(R.id.scaleModeRG);
        mEditLeftInput = (EditText) findViewById(R.id.leftInputEd);
        mEditTopInput = (EditText) findViewById(R.id.topInputEd);
        mEditRightInput = (EditText) findViewById(R.id.rightInputEd);
        mEditBottomInput = (EditText) findViewById(R.id.bottomInputEd);
        mOkBtn = (Button) findViewById(R.id.okBtn);
        mCancelBtn = (Button) findViewById(R.id.cancelBtn);
        mScaleModeLayout = (ViewGroup) findViewById(R.id.scaleModeLayout);
        mRangeModeLayout = (ViewGroup) findViewById(R.id.rangeModeLayout);
        mRangeRG = (RadioGroup) findViewById(R.id.rangeRG);
        mEditStartLine = (EditText) findViewById(R.id.startLineEd);
        mEditEndLine = (EditText) findViewById(R.id.endLineEd);

        mOkBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false);

        if (mIsImageMode) {
            mScaleModeLayout.setVisibility(View.VISIBLE);
            mRangeModeLayout.setVisibility(View.GONE);
        } else {
            mScaleModeLayout.setVisibility(View.GONE);
            mRangeModeLayout.setVisibility(View.VISIBLE);
            // Only the text variant attaches this listener, and it reacts only to later changes,
            // so the edit fields' enabled state before the first change comes from the layout.
            mRangeRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                    if (checkedId == R.id.rangeRB) {
                        mEditStartLine.setEnabled(true);
                        mEditEndLine.setEnabled(true);
                    } else {
                        mEditStartLine.setEnabled(false);
                        mEditEndLine.setEnabled(false);
                    }
                }
            });
        }
    }

    public void setImageMode(boolean isImageMode) {
        this.mIsImageMode = isImageMode;
    }

    public void setOptionChangeListener(IOptionChangeListener optionChangeListener) {
        this.mOptionChangeListener = optionChangeListener;
    }

    /**
     * Receives the parsed settings: image mode passes scaleType 1 or 2, and text mode passes the
     * line range.
     */
    public interface IOptionChangeListener {
        void onImageOptionChanged(int marginLeft, int marginTop, int marginRight, int marginBottom, int scaleType);

        void onTextOptionChanged(int marginLeft, int marginTop, int marginRight, int marginBottom, int startLine, int endLine);
    }
}
