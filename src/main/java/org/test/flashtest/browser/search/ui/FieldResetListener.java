/*
 * When the left field's shrink animation in animateRightField ends, posts a FieldResetRunnable on
 * leftSearchEdit, which turns the scaled drawing into real layout widths with the right field
 * widened.
 */
package org.test.flashtest.browser.search.ui;

import android.view.animation.Animation;

class FieldResetListener implements Animation.AnimationListener {

    final SearchMediaFilePage page;
    final float targetWidth;

    FieldResetListener(SearchMediaFilePage searchPage, float f) {
        this.page = searchPage;
        this.targetWidth = f;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        this.page.leftSearchEdit.postDelayed(new FieldResetRunnable(this), 0);
    }
}
