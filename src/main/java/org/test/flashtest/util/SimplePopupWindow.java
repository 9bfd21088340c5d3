/*
 * Shows a short bold message, optionally with an icon on its left, in a centred PopupWindow built
 * entirely in code. A full-width padded LinearLayout holds one TextView with a white background.
 * The popup is centred against the given parent view, or against its own container when none is
 * given. With hideAuto, the app's main handler dismisses it after 4000 ms.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.test.flashtest.ImageViewerApp;

public class SimplePopupWindow {

    /**
     * Show popup message
     */
    public static void showPopupWindow(Context context, String message, int iconResId, boolean hideAuto) {
        showPopupWindow(context, message, iconResId, hideAuto, null);
    }

    /**
     * Show popup message
     */
    public static void showPopupWindow(Context context, String message, int iconResId, boolean hideAuto, View parent) {
        LinearLayout container = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        // This horizontal padding keeps the white box away from the screen edges, even though the
        // popup is MATCH_PARENT wide.
        int dp20 = (int) ScreenUtil.convertDpToPixel(context, 20);
        container.setPadding(dp20, 0, dp20, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLUE);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        textView.setTypeface(null, Typeface.BOLD);
        // An id of 0 or less means no icon. setCompoundDrawables draws only drawables whose bounds
        // are already set, so the intrinsic size is applied first.
        if (iconResId > 0) {
            Drawable drawable = context.getResources().getDrawable(iconResId);
            int dw = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), dw);
            textView.setCompoundDrawables(drawable, null, null, null);
        }
        int dp5 = (int) ScreenUtil.convertDpToPixel(context, 5);
        textView.setPadding(dp5, dp5, dp5, dp5);
        textView.setCompoundDrawablePadding(dp5);

        container.addView(textView);
        final PopupWindow popupWindow = new PopupWindow(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Transparent, so only the TextView's white box is visible inside the padded container.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (parent != null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        // Focus is changed after the popup is shown, and update() applies that change to the popup
        // already on screen.
        popupWindow.setFocusable(true);
        popupWindow.update();
        if (hideAuto) {
            // The delayed runnable checks isShowing so a popup that is already closed is not
            // dismissed again; any exception from dismiss is only logged.
            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }, 4000L);
        }
    }

}
