package org.test.flashtest.viewer.colorpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen joystick: the knob follows the finger inside the base circle. While it is held the
 * listener hears, at the interval given with it, the knob's angle (degrees, 0 = up, clockwise), its power (0..100,
 * distance from the centre) and one of eight directions: 1 right, 2 up-right, 3 up, 4 up-left,
 * 5 left, 6 down-left, 7 down, 8 down-right (0 at the centre).
 */
public class JoystickView extends View {
    public interface OnJoystickMoveListener {
        void onJoystickMove(int angle, int power, int direction);
    }

    private OnJoystickMoveListener listener;
    private long repeatInterval = 100;
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float knobX, knobY;
    private boolean held;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            if (held) {
                report();
                postDelayed(this, repeatInterval);
            }
        }
    };

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoystickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        basePaint.setColor(Color.argb(80, 128, 128, 128));
        knobPaint.setColor(Color.argb(200, 80, 80, 80));
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        this.listener = listener;
        this.repeatInterval = repeatInterval;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        knobX = w / 2f;
        knobY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), basePaint);
        canvas.drawCircle(knobX, knobY, radius() / 3f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - cx;
                float dy = event.getY() - cy;
                float distance = (float) Math.hypot(dx, dy);
                float max = radius() * 2f / 3f;
                if (distance > max && distance > 0) {
                    dx = dx * max / distance;
                    dy = dy * max / distance;
                }
                knobX = cx + dx;
                knobY = cy + dy;
                if (!held) {
                    held = true;
                    post(repeat);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                held = false;
                removeCallbacks(repeat);
                knobX = cx;
                knobY = cy;
                invalidate();
                report();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void report() {
        if (listener == null) {
            return;
        }
        float dx = knobX - getWidth() / 2f;
        float dy = knobY - getHeight() / 2f;
        float max = radius() * 2f / 3f;
        int power = max <= 0 ? 0 : (int) Math.min(100, 100 * Math.hypot(dx, dy) / max);
        int angle = (int) ((Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360);
        listener.onJoystickMove(angle, power, direction(angle, power));
    }

    /** One of eight 45-degree sectors around the compass; 0 when the knob rests. */
    static int direction(int angle, int power) {
        if (power == 0) {
            return 0;
        }
        // Sector 0 is centred on up (3), each next one 45 degrees clockwise.
        int sector = ((angle + 22) % 360) / 45;
        int[] directions = {3, 2, 1, 8, 7, 6, 5, 4};
        return directions[sector];
    }
}
