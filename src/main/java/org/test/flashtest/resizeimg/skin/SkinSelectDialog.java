/*
 * Themed list dialog that is configured through chained with* calls and built lazily in onCreate.
 * onCreate reads the screen's scaled density and then builds the layout from the stored settings,
 * so later setting changes are not shown. withItems switches to the radio layout, and otherwise
 * mode stays 0, the plain selection layout. Each item becomes an inflated row tagged with its
 * index. Tapping a row passes that index to the item listener, or dismisses the dialog when no
 * listener is set.
 */
package org.test.flashtest.resizeimg.skin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

public class SkinSelectDialog extends Dialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    private Context context;
    private String title;
    private String explainText;
    private Drawable icon;
    private int checkedIndex;
    private boolean cancelable;
    private String[] items;
    private int defaultMode;
    private int mode;
    /**
     * Mode values that pick both the dialog layout and the row layout.
     */
    final int modeSel = 0;
    final int modeRadio = 1;

    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener itemClickListener;

    private ImageView iconView;
    private TextView titleView;
    private TextView explainView;

    private View explainLayout;

    /**
     * Set in onCreate before buildContent. Building earlier would leave it 0 and give zero-height
     * rows.
     */
    private float density;

    public SkinSelectDialog(Context context) {
        super(context, R.style.Theme_SkinAlertDialog);
        this.context = context;
        this.defaultMode = modeSel;
    }

    /**
     * items must be non-null, because its length is read without a check.
     */
    private void buildContent() {
        if (this.mode == modeSel) {
            setContentView(R.layout.skin_selectdialog_sel);
        } else {
            setContentView(R.layout.skin_selectdialog_radio);
        }

        iconView = (ImageView) findViewById(R.id.popup_titleIcon);
        titleView = (TextView) findViewById(R.id.popup_title);
        explainView = (TextView) findViewById(R.id.popup_explain);
        explainLayout = (View) findViewById(R.id.popup_explainLayout);
        iconView.setImageDrawable(icon);
        titleView.setText(title);

        // The explanation section is hidden when the text is null or empty.
        if (!TextUtils.isEmpty(explainText)) {
            explainView.setText(explainText);
            explainLayout.setVisibility(View.VISIBLE);
        } else {
            explainLayout.setVisibility(View.GONE);
        }

        LinearLayout parent = (LinearLayout) findViewById(R.id.popup_contextLayout);
        // Row ids chain from the container's id in steps of 10, so a container id X gives rows
        // X+10, X+20, and so on.
        int curId = parent.getId();
        for (int i = 0; i < items.length; i++) {
            curId = addItem(parent, curId, items[i], i);
        }
        // onCancel is registered only for cancelable dialogs, and it forwards only when
        // cancelListener is non-null.
        this.setCancelable(cancelable);
        if (cancelable) {
            this.setOnCancelListener(this);
        }
    }

    /**
     * Returns the id assigned to this row so the next row can continue the sequence.
     */
    private int addItem(LinearLayout parent, int parentId, String text, int index) {
        LinearLayout row = null;
        if (mode == modeSel) {
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.skin_selectdialog_selitem, null);
        } else {
            row = (LinearLayout) getLayoutInflater().inflate(R.layout.skin_selectdialog_radioitem, null);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int) (40 * density));
        parent.addView(row, params);

        TextView textview = (TextView) row.findViewById(R.id.textview);
        textview.setText(text);
        int curId = parentId + 10;
        row.setId(curId);
        row.setClickable(true);
        row.setOnClickListener(this);
        // onClick reads this index back to report which row was chosen.
        row.setTag(index);
        if (mode == modeRadio) {
            RadioButton radio = (RadioButton) row.findViewById(R.id.radiobtn);
            // The radio button does not take clicks or focus, so touches reach the row. Only the
            // button at checkedIndex is checked, so an index of -1 leaves none checked.
            radio.setClickable(false);
            radio.setFocusable(false);
            radio.setFocusableInTouchMode(false);
            radio.setSelected(false);
            if (checkedIndex == index) {
                radio.setChecked(true);
            }
        }
        return curId;
    }

    public SkinSelectDialog withCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Besides storing the items, this switches the dialog to radio mode.
     */
    public SkinSelectDialog withItems(String[] items, int checkedIndex,
                                      DialogInterface.OnClickListener listener) {
        this.items = items;
        this.checkedIndex = checkedIndex;
        this.itemClickListener = listener;
        this.mode = modeRadio;
        return this;
    }

    public SkinSelectDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    /**
     * When a listener is set, the dialog is not dismissed here, so the listener must dismiss it.
     */
    @Override
    public void onClick(View v) {
        Integer tag = (Integer) v.getTag();
        if (itemClickListener != null) {
            itemClickListener.onClick(this, tag.intValue());
        } else {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before any content is set, which is why buildContent runs after
        // it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.scaledDensity;
        buildContent();
    }
}
