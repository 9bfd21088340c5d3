package org.test.flashtest.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.test.flashtest.ImageViewerApp;

/**
 * Shows toasts from any thread: calls off the main thread are posted to it.
 */
public class ToastUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, CharSequence text, int duration) {
        if (context == null || text == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        runOnMain(() -> Toast.makeText(appContext, text, duration).show());
    }

    public static void show(Context context, int resId, int duration) {
        if (context == null) {
            return;
        }
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, Throwable e) {
        if (e == null) {
            return;
        }
        show(context, e.getMessage() != null ? e.getMessage() : e.toString(), Toast.LENGTH_SHORT);
    }

    public static void show(CharSequence text, int duration) {
        show(ImageViewerApp.getInstance(), text, duration);
    }

    public static void showSafeToast(CharSequence text, int duration) {
        show(ImageViewerApp.getInstance(), text, duration);
    }

    /**
     * Cuts the text to maxLength characters (adding "...") before showing it.
     */
    public static void showSafeTruncatedToast(String text, int duration, int maxLength) {
        if (text != null && text.length() > maxLength) {
            text = text.substring(0, maxLength) + "...";
        }
        show(ImageViewerApp.getInstance(), text, duration);
    }

    public static void showRes(Context context, int resId, int duration) {
        show(context, resId, duration);
    }

    public static void showText(Context context, CharSequence text, int duration) {
        show(context, text, duration);
    }

    /**
     * A toast whose view is the drawable beside the text.
     */
    public static void toastWithImage(Context context, int drawableResId, CharSequence text, int duration) {
        if (context == null) {
            return;
        }
        runOnMain(() -> {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) ScreenUtil.convertDpToPixel(context, 8);
            layout.setPadding(pad, pad, pad, pad);
            layout.setBackgroundColor(0xCC000000);
            ImageView image = new ImageView(context);
            image.setImageResource(drawableResId);
            layout.addView(image);
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(0xFFFFFFFF);
            textView.setPadding(pad, 0, 0, 0);
            layout.addView(textView);
            Toast toast = new Toast(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            toast.setView(layout);
            toast.setDuration(duration);
            toast.show();
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
