/*
 * Fades a view to transparent over the given duration with an accelerating curve, then sets it to
 * GONE and restores its alpha to 1. The view is therefore fully opaque if it is later made visible
 * again.
 */
package org.test.flashtest.util;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class AnimationUtils {
    public static void fadeOutAnimation(final View target, long duration) {
        // clearAnimation stops any legacy View Animation on the target before the property
        // animation starts.
        target.clearAnimation();
        target.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hiding comes before the alpha reset, so the view never flashes opaque at the end
                // of the fade.
                target.setVisibility(View.GONE);
                target.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).setDuration(duration).alpha(0f).setInterpolator(new AccelerateInterpolator()).start();
    }
}
