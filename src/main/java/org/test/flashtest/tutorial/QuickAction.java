package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import popupmenu.PopupEntry;

/**
 * A popup list of PopupEntry rows shown under (or over) an anchor view. Orientation 0 lays the
 * rows side by side, 1 one under another.
 */
public class QuickAction extends TutorialBase {

    public interface OnItemSelectListener {
        void onItemSelected(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final List<PopupEntry> items = new ArrayList<>();
    private final LinearLayout track;
    private OnItemSelectListener itemSelectListener;
    private OnDismissListener dismissListener;

    public QuickAction(Context context, int orientation) {
        super(context);
        track = new LinearLayout(context);
        track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        track.setBackgroundColor(Color.DKGRAY);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(track);
        setContentView(scroller);
    }

    public void addItem(final PopupEntry entry) {
        final int pos = items.size();
        items.add(entry);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        if (entry.getIcon() != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(entry.getIcon());
            row.addView(icon);
        }
        if (entry.getLabel() != null) {
            TextView label = new TextView(context);
            label.setText(entry.getLabel());
            label.setTextColor(Color.WHITE);
            label.setPadding(pad, 0, pad, 0);
            row.addView(label);
        }
        row.setEnabled(entry.isEnabled());
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemSelectListener != null)
                    itemSelectListener.onItemSelected(QuickAction.this, pos, entry.getId());
                if (!entry.isSelectable())
                    dismiss();
            }
        });
        track.addView(row);
    }

    public PopupEntry getItem(int pos) {
        return items.get(pos);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        itemSelectListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        initWindow(false);
        popupWindow.showAsDropDown(anchor);
    }

    public void hide() {
        dismiss();
    }

    @Override
    protected void onDismiss() {
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    public int getActionItemCount() {
        return items.size();
    }

    /** A selectable row with an icon (the check mark) shows the icon only while it is checked. */
    public void setItemChecked(int pos, boolean checked) {
        LinearLayout row = (LinearLayout) track.getChildAt(pos);
        if (items.get(pos).getIcon() != null) {
            row.getChildAt(0).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
