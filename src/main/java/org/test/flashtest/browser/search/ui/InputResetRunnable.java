/*
 * Counterpart of the right-field case: leftSearchEdit gets targetWidth and rightSearchEdit gets
 * gapWidth, each with requestLayout so the changed LayoutParams width is measured again; a 1000 px
 * container gives 700 and 300.
 */
package org.test.flashtest.browser.search.ui;

import android.view.ViewGroup;

class InputResetRunnable implements Runnable {

    final InputResetListener listener;

    InputResetRunnable(InputResetListener inputResetListener) {
        this.listener = inputResetListener;
    }

    public void run() {
        // 애니메이션 종료 후 실제 너비 적용
        ViewGroup.LayoutParams params = this.listener.page.leftSearchEdit.getLayoutParams();
        params.width = (int) this.listener.targetWidth;
        this.listener.page.leftSearchEdit.requestLayout();
        params = this.listener.page.rightSearchEdit.getLayoutParams();
        params.width = this.listener.page.gapWidth;
        this.listener.page.rightSearchEdit.requestLayout();
    }
}
