package tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import listener.ActionListener;

/**
 * A help picture shown in a bubble under a view; a tap closes it and tells the listener.
 */
public class HelpBubble {
    private final ImageView image;
    private final PopupWindow popup;
    private ActionListener listener;

    public HelpBubble(Context context) {
        image = new ImageView(context);
        image.setAdjustViewBounds(true);
        popup = new PopupWindow(image, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onAction();
            }
        });
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public void showAt(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popup.isShowing()) popup.dismiss();
    }
}
