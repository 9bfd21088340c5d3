/*
 * Builds a dialog that lists text items at runtime, one inflated row per item in a scroll view
 * under a title. Callers set the title, the items with their click listener, and cancelability
 * through the with… methods before the dialog is created. onCreate then reads the screen density,
 * and populateViews builds the rows from those fields. Tapping a row reports its index to the item
 * listener, or only dismisses the dialog when no listener was given.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

@Deprecated
public class SkinSelectDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    /**
     * scaledDensity taken in onCreate; it converts the dp sizes below into pixels and must be set
     * before any rows are built.
     */
    private float density;
    private ScrollView scrollView;
    private TextView titleView;

    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnClickListener itemListener;

    private CharSequence[] items;
    private String title;
    private boolean cancelable;
    private int mode;

    private Context context;

    /**
     * Row height in dp; for example, a density of 2.0 gives rows 96 px tall.
     */
    private static final int itemHeight_dp = 48;

    public SkinSelectDialog(Context context) {
        super(context, R.style.Theme_ActivityDialog);
        this.context = context;
        mode = 0;

    }

    private void populateViews() {
        setContentView(R.layout.skin_selectdialog_sel);
        titleView = (TextView) findViewById(R.id.popup_title);
        scrollView = (ScrollView) findViewById(R.id.popup_scrollView);
        scrollView.setVerticalFadingEdgeEnabled(false);
        titleView.setText(title);
        LinearLayout ll = (LinearLayout) findViewById(R.id.popup_contextLayout);
        // Row ids form a chain starting from the container's id, each row adding 10: a container
        // id X gives rows X+10, X+20, and so on.
        int lastItemViewId = ll.getId();
        int cnt = items.length;
        for (int i = 0; i < cnt; i++) {
            CharSequence mItem = items[i];
            lastItemViewId = createItemView(ll, lastItemViewId, mItem, i);
        }
        // The cancel listener is attached only when the dialog is cancelable; onCancel forwards
        // the event to cancelListener if one is set.
        setCancelable(cancelable);
        if (cancelable) {
            setOnCancelListener(this);
        }
    }

    private int createItemView(LinearLayout ll, int lastItemViewId, CharSequence mItem, int i) {
        LinearLayout itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.skin_selectdialog_selitem, null);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (itemHeight_dp * density));
        ll.addView(itemView, param);
        View line = itemView.findViewById(R.id.grayLineView);
        TextView textview = (TextView) itemView.findViewById(R.id.textview);
        textview.setText(mItem);

        // The first row hides its top separator, and the last row gets an extra line added after
        // it; with a single item only the first branch runs, so no bottom line is added.
        if (i == 0) {
            line.setVisibility(View.INVISIBLE);
        } else if (i == items.length - 1) {
            // add last line
            line = new View(context);
            line.setBackgroundResource(R.drawable.popup_line_grey);
            // The height is truncated to whole pixels; for example, 1.5 × 2.0 gives 3 px.
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1.5 * density));
            ll.addView(line, param);
        }

        int nextId = lastItemViewId + 10;
        itemView.setId(nextId);
        itemView.setClickable(true);
        itemView.setOnClickListener(this);
        // The tag holds the row index that onClick reads back as the position.
        itemView.setTag(i);
        return nextId;
    }

    public SkinSelectDialog withCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public SkinSelectDialog withItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        this.items = items;
        this.itemListener = listener;
        return this;
    }

    public SkinSelectDialog withTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (itemListener != null) {
            itemListener.onClick(this, position);
        } else {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.scaledDensity;
        populateViews();
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

}
