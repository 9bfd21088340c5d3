/*
 * Applies edge-to-edge padding to activities on API 36 and later. install registers lifecycle
 * callbacks, which pad each top-level window's content root by the system bar and cutout insets,
 * and by the keyboard height when the window resizes for it. A StatusBarScrim added to the
 * DecorView overlay paints the top inset band, and the insets listener updates its height and
 * color. A weak map records handled windows, so each window is set up only once, whether that
 * first succeeds after creation or at resume.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.WeakHashMap;

public final class EdgeToEdgeApi36 {
    private EdgeToEdgeApi36() {
    }

    public static void install(final Application application) {
        // Below API 36 no callbacks are registered, so the class has no effect.
        if (Build.VERSION.SDK_INT < 36) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Callbacks());
    }

    @RequiresApi(36)
    private static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Keys are held weakly, so an entry disappears once its window is collected. Only the
         * presence of a key matters; the value is never read.
         */
        private final WeakHashMap<Window, Boolean> mApplied = new WeakHashMap<Window, Boolean>();

        @Override
        public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPostCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
            // After creation only an existing DecorView is used. If none exists yet,
            // onActivityResumed retries with forceCreateDecorView set to true.
            apply(activity, false);
        }

        @Override
        public void onActivityResumed(@NonNull final Activity activity) {
            apply(activity, true);
        }

        private void apply(final Activity activity, final boolean forceCreateDecorView) {
            try {
                // Only top-level activities are handled
                if (activity.getParent() != null) {
                    return;
                }

                final Window window = activity.getWindow();
                if (window == null) {
                    return;
                }
                // Skipping handled windows keeps each resume from adding a second listener and
                // scrim.
                if (mApplied.containsKey(window)) {
                    return;
                }
                if (window.isFloating()) {
                    // Floating: never create a DecorView, and nothing else to do.
                    mApplied.put(window, Boolean.TRUE);
                    return;
                }

                // Create the DecorView only when forced, otherwise use an existing one
                final View baseDecorView = forceCreateDecorView
                        ? window.getDecorView() : window.peekDecorView();
                // The window is not marked here, so a later callback retries once a DecorView
                // exists.
                if (baseDecorView == null) {
                    return; // Not ready yet
                }

                // Without a content root the window is also left unmarked, so a later callback can
                // retry.
                final View contentRoot = findContentRoot(baseDecorView);
                if (contentRoot == null) {
                    return;
                }
                // Prevent re-running for this window
                mApplied.put(window, Boolean.TRUE);

                final Activity host = activity;
                // The scrim color is read from the theme once, here; later theme changes do not
                // update it.
                final StatusBarScrim scrim = new StatusBarScrim(baseDecorView, resolveStatusBarColor(host));
                // Overlay drawables are drawn above the view's content, so the scrim covers
                // whatever lies under the top inset.
                baseDecorView.getOverlay().add(scrim);

                contentRoot.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @NonNull
                    @Override
                    public WindowInsets onApplyWindowInsets(@NonNull final View view, @NonNull final WindowInsets windowInsets) {
                        // 윈도우 inset 만큼 패딩 적용, 키보드 뜨는 윈도우면 키보드 높이 만큼 적용
                        final Insets barInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                        // maxInsets adds the display cutout to the system bars and sets the
                        // padding. barInsets alone tells whether a status bar is actually showing.
                        final Insets maxInsets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                        int padBottom = maxInsets.bottom;

                        // adjustPan / adjustNothing 이 아닐 때는 키보드 높이 만큼 적용
                        {
                            final int softInputMode = window.getAttributes().softInputMode;
                            // Masking with SOFT_INPUT_MASK_ADJUST isolates the window's adjust
                            // mode. It is read on every insets pass, so a mode changed later is
                            // honoured.
                            final int adjust = softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
                            final boolean isAdjustPan = adjust == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                            final boolean isAdjustNothing = adjust == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                            if (!isAdjustPan && !isAdjustNothing) {
                                final Insets imeInsets = windowInsets.getInsets(WindowInsets.Type.ime());
                                // Taking the max keeps the bar inset when the keyboard is hidden.
                                // For example, a 48 px navigation bar and a 900 px keyboard give
                                // 900 px of bottom padding.
                                padBottom = Math.max(padBottom, imeInsets.bottom);
                            }
                        }

                        view.setPadding(maxInsets.left, maxInsets.top, maxInsets.right, padBottom);
                        // The scrim height follows the top inset, cutout included, while the bar
                        // flag picks either the status bar color or black.
                        scrim.update(maxInsets.top, (barInsets.top > 0));
                        // Returning CONSUMED stops the insets from being dispatched on to child
                        // views, so only the content root is padded.
                        return WindowInsets.CONSUMED;
                    }
                });
                // Requests a fresh insets pass, so the listener runs even if insets were already
                // dispatched before it was set.
                contentRoot.requestApplyInsets();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Finds the direct child of the DecorView that contains android.R.id.content,
         * so that the full DecorView itself is not padded.
         */
        @Nullable
        private static View findContentRoot(final View decorView) {
            // Search by id within the DecorView
            View current = decorView.findViewById(android.R.id.content);
            // Now walk up to the direct child of the DecorView
            while (current != null) {
                final ViewParent parent = current.getParent();
                // Climbing stops at the view whose parent is the DecorView. For example, DecorView
                // > LinearLayout > FrameLayout(content) returns the LinearLayout.
                if (parent == decorView) {
                    return current;
                }
                if (parent instanceof View) {
                    current = (View) parent;
                } else {
                    // A parent that is not a View means the walk reached the top without passing
                    // the DecorView, so there is no content root.
                    current = null;
                }
            }
            return null;
        }

        private static int resolveStatusBarColor(final Activity activity) {
            final TypedArray array;
            try {
                // Reads android:statusBarColor from the activity theme. If it is unset or the read
                // fails, black is used.
                array = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.statusBarColor});
                try {
                    return array.getColor(0, Color.BLACK);
                } finally {
                    // The TypedArray is recycled even when getColor throws.
                    array.recycle();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return Color.BLACK;
        }

        @Override
        public void onActivityStarted(@NonNull final Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull final Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull final Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull final Activity activity) {
        }
    }

    /**
     * Paints a rectangle of {@code statusBarColor} from the very top of the host view down to
     * the given height, while the status bar is visible, and black otherwise.
     */
    private static final class StatusBarScrim extends Drawable {
        private final Paint mPaint = new Paint();
        private final View mHost;
        private final int mStatusBarColor;
        /**
         * Top inset height in pixels, from the latest update call; zero or less means nothing is
         * drawn.
         */
        private int mHeight;

        StatusBarScrim(final View host, final int statusBarColor) {
            mHost = host;
            mStatusBarColor = statusBarColor;
        }

        void update(final int height, final boolean bar) {
            mHeight = height;
            mPaint.setColor(bar ? mStatusBarColor : Color.BLACK);
            // Invalidating the host redraws its overlay, so the new height and color appear.
            mHost.invalidate();
        }

        @Override
        public void draw(@NonNull final Canvas canvas) {
            // A fully transparent status bar color also skips drawing, leaving the area unpainted.
            if (mHeight <= 0 || Color.alpha(mPaint.getColor()) == 0) {
                return;
            }
            canvas.drawRect(0, 0, mHost.getWidth(), mHeight, mPaint);
        }

        /**
         * Alpha and color filters are ignored; only the paint color set in update decides what is
         * drawn.
         */
        @Override
        public void setAlpha(final int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable final ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
