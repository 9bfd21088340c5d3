package popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

import listener.ChoiceListener;

/**
 * A small drop-down menu under a view: one row (icon and text, from the item layout) per entry in
 * the popup layout's R.id.popupItemsLayout. Tapping a row tells the listener its index.
 */
public class PopupMenuBuilder {
    private final Context context;
    private final int layoutResId;
    private final int itemLayoutResId;
    private String[] items = new String[0];
    private int[] icons;
    private ChoiceListener listener;
    private PopupWindow popup;

    public PopupMenuBuilder(Context context, int layoutResId, int itemLayoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.itemLayoutResId = itemLayoutResId;
    }

    public void setItems(String[] items, int[] icons, ChoiceListener listener) {
        this.items = items;
        this.icons = icons;
        this.listener = listener;
    }

    public void show(View anchor) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(layoutResId, null);
        ViewGroup rows = (ViewGroup) root.findViewById(R.id.popupItemsLayout);
        for (int i = 0; i < items.length; i++) {
            View row = inflater.inflate(itemLayoutResId, rows, false);
            ((TextView) row.findViewById(R.id.popupItemText)).setText(items[i]);
            ImageView icon = (ImageView) row.findViewById(R.id.popupItemIcon);
            if (icons != null && i < icons.length) {
                icon.setImageResource(icons[i]);
            } else {
                icon.setVisibility(View.GONE);
            }
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onChoice(Integer.valueOf(index));
                    }
                }
            });
            rows.addView(row);
        }
        popup = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
