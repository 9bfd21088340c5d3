// Stand-in for MaterialShowcaseView (com.github.deano2390:MaterialShowcaseView, JitPack only, not
// served here): only the members the app calls. It really shows a plain overlay over the window
// with the content text, a dismiss button and an optional skip button; no cut-out shape is drawn.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseView extends FrameLayout {

    /** Told by the view when it leaves the window (the sequence uses it to go on). */
    interface IDetachedListener {
        void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed, boolean wasSkipped);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IShowcaseListener> listeners = new ArrayList<>();
    private IDetachedListener detachedListener;

    private View target;
    private CharSequence titleText;
    private CharSequence contentText;
    private CharSequence dismissText;
    private CharSequence skipText;
    private long delay = 0;
    private int fadeDuration = 300;
    private int maskColour;
    private boolean dismissOnTouch = false;
    private PrefsManager prefsManager;

    private boolean showing = false;
    private boolean wasDismissed = false;
    private boolean wasSkipped = false;

    public MaterialShowcaseView(android.content.Context context) {
        super(context);
        maskColour = android.graphics.Color.parseColor(ShowcaseConfig.DEFAULT_MASK_COLOUR);
        setClickable(true);
    }

    void setConfig(ShowcaseConfig config) {
        delay = config.getDelay();
        maskColour = config.getMaskColor();
    }

    void setTarget(View target) {
        this.target = target;
    }

    void setTitleText(CharSequence titleText) {
        this.titleText = titleText;
    }

    void setContentText(CharSequence contentText) {
        this.contentText = contentText;
    }

    void setDismissText(CharSequence dismissText) {
        this.dismissText = dismissText;
    }

    void setSkipText(CharSequence skipText) {
        this.skipText = skipText;
    }

    void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    void setDetachedListener(IDetachedListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    public void addShowcaseListener(IShowcaseListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** True once this single-use showcase has been dismissed before. */
    public boolean hasFired() {
        return prefsManager != null && prefsManager.hasFired();
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean wasDismissed() {
        return wasDismissed;
    }

    public boolean wasSkipped() {
        return wasSkipped;
    }

    private void buildViews() {
        removeAllViews();
        setBackgroundColor(maskColour);

        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        if (!TextUtils.isEmpty(titleText)) {
            TextView title = new TextView(getContext());
            title.setText(titleText);
            title.setTextColor(0xffffffff);
            title.setTextSize(20);
            box.addView(title);
        }
        TextView content = new TextView(getContext());
        content.setText(contentText);
        content.setTextColor(0xffffffff);
        content.setTextSize(16);
        box.addView(content);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        if (!TextUtils.isEmpty(skipText)) {
            Button skip = new Button(getContext());
            skip.setText(skipText);
            skip.setOnClickListener(v -> skip());
            buttons.addView(skip);
        }
        if (!TextUtils.isEmpty(dismissText)) {
            Button dismiss = new Button(getContext());
            dismiss.setText(dismissText);
            dismiss.setOnClickListener(v -> hide());
            buttons.addView(dismiss);
        }
        box.addView(buttons);

        // The text box goes to the half of the window the target is not in.
        int gravity = Gravity.CENTER;
        if (target != null && target.getRootView() != null && target.getRootView().getHeight() > 0) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            gravity = location[1] + target.getHeight() / 2 < target.getRootView().getHeight() / 2 ? Gravity.BOTTOM : Gravity.TOP;
        }
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));

        setOnClickListener(dismissOnTouch ? v -> hide() : null);
    }

    /** Shows the overlay over the activity's window. False when a single-use showcase has fired. */
    public boolean show(final Activity activity) {
        return show(activity.getWindow());
    }

    boolean show(final Window window) {
        if (hasFired() || window == null) {
            return false;
        }
        handler.postDelayed(() -> {
            ViewGroup parent = (ViewGroup) window.getDecorView();
            buildViews();
            if (getParent() == null) {
                parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            showing = true;
            setAlpha(0f);
            animate().alpha(1f).setDuration(fadeDuration).start();
            for (IShowcaseListener listener : new ArrayList<>(listeners)) {
                listener.onShowcaseDisplayed(this);
            }
        }, delay);
        return true;
    }

    /** Dismisses the overlay; a single-use showcase is recorded as fired. */
    public void hide() {
        wasDismissed = true;
        removeFromWindow();
    }

    void skip() {
        wasSkipped = true;
        removeFromWindow();
    }

    public void removeFromWindow() {
        if (prefsManager != null) {
            prefsManager.setFired();
        }
        handler.removeCallbacksAndMessages(null);
        animate().cancel();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        boolean wasShowing = showing;
        showing = false;
        if (wasShowing) {
            for (IShowcaseListener listener : new ArrayList<>(listeners)) {
                listener.onShowcaseDismissed(this);
            }
        }
        if (detachedListener != null) {
            detachedListener.onShowcaseDetached(this, wasDismissed, wasSkipped);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.setTarget(target);
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.setDismissText(dismissText);
            return this;
        }

        public Builder setSkipText(CharSequence skipText) {
            showcaseView.setSkipText(skipText);
            return this;
        }

        public Builder setContentText(CharSequence contentText) {
            showcaseView.setContentText(contentText);
            return this;
        }

        public Builder setDelay(int delayInMillis) {
            showcaseView.delay = delayInMillis;
            return this;
        }

        public Builder setFadeDuration(int fadeDurationInMillis) {
            showcaseView.fadeDuration = fadeDurationInMillis;
            return this;
        }

        public Builder singleUse(String showcaseID) {
            showcaseView.prefsManager = new PrefsManager(activity, showcaseID);
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskColour = maskColour;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.setDismissOnTouch(dismissOnTouch);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.addShowcaseListener(listener);
            return this;
        }

        public MaterialShowcaseView show() {
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
