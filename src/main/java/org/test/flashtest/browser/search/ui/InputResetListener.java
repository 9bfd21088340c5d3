/*
 * When the left field's widening animation in animateLeftField ends, posts an InputResetRunnable
 * on leftSearchEdit so the widths the animation only drew become real layout widths, with the left
 * field widened.
 */
package org.test.flashtest.browser.search.ui;

import android.view.animation.Animation;

class InputResetListener implements Animation.AnimationListener {

    final SearchMediaFilePage page;
    final float targetWidth;

    InputResetListener(SearchMediaFilePage searchPage, float width) {
        this.page = searchPage;
        this.targetWidth = width;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        this.page.leftSearchEdit.postDelayed(new InputResetRunnable(this), 0);
    }
}
