package org.test.flashtest.sdcardstatus.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A folder path shown as a row of its segments ("/", "storage", "emulated" ...); a tap on a
 * segment reports the path up to that segment and its index.
 */
public class PathNavigationView extends HorizontalScrollView {

    public interface OnPathClickListener {
        void onPathClick(String path, int index);
    }

    private final LinearLayout container;
    private OnPathClickListener listener;
    private boolean darkMode;
    private String text = "";

    public PathNavigationView(Context context) {
        this(context, null);
    }

    public PathNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPathClickListener(OnPathClickListener listener) {
        this.listener = listener;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        setText(text);
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence path) {
        text = path == null ? "" : path.toString();
        container.removeAllViews();
        String[] parts = text.split("/");
        StringBuilder sb = new StringBuilder();
        int index = 0;
        if (text.startsWith("/")) {
            addSegment("/", "/", index++);
        }
        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }
            sb.append('/').append(part);
            addSegment(part, sb.toString(), index++);
        }
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }

    private void addSegment(String label, final String path, final int index) {
        TextView tv = new TextView(getContext());
        tv.setText(container.getChildCount() > 0 && !"/".equals(label) ? "› " + label : label);
        tv.setTextColor(darkMode ? Color.WHITE : Color.BLACK);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        if (textSizeSp > 0) {
            tv.setTextSize(textSizeSp);
        }
        tv.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPathClick(path, index);
            } else {
                // Without a segment listener the whole path is one button.
                performClick();
            }
        });
        container.addView(tv);
    }

    private float textSizeSp;

    /** Text size of the segments, in sp; 0 keeps the default. */
    public void setTextSize(float sp) {
        textSizeSp = sp;
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextSize(sp);
        }
    }

    /** Marks the view (the active panel of a two-panel screen) with a border of the given colour. */
    public void setBorderColor(int color) {
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke((int) Math.max(1, getResources().getDisplayMetrics().density), color);
        setBackground(border);
    }

    /** Drops the border that setBorderColor drew. */
    public void clearBackground() {
        setBackground(null);
    }
}
