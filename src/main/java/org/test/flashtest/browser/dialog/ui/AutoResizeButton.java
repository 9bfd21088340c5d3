/*
 * A single-line button that ellipsizes overflow and shrinks its text size so the text fits the
 * width between its paddings. The upper size limit is the text size the button has when
 * constructed. Changing the text, the size limits or the view's dimensions sets a flag. The next
 * layout pass then binary-searches between the limits, applies the result in pixels and clears the
 * flag.
 */
package org.test.flashtest.browser.dialog.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

/**
 * 文本大小自适应的Button控件
 */
public class AutoResizeButton extends AppCompatButton {
    /**
     * Lower bound of the search in sp; the applied size never goes below it, even when the text
     * still overflows at that size.
     */
    private float minTextSizeSp = 10f;
    /**
     * Upper bound in sp, captured from the current text size by init() unless replaced through
     * setMaxTextSizeSp.
     */
    private float maxTextSizeSp;
    private boolean needsResize = true;

    public AutoResizeButton(Context context) {
        super(context);
        init();
    }

    // 初始化默认值
    private void init() {
        // 读取xml或默认样式中定义的文字大小
        maxTextSizeSp = pxToSp(getTextSize());
        // 强制单行
        setSingleLine(true);
        // 超出部分显示省略号
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * 将px尺寸转换成sp
     */
    private float pxToSp(float px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 执行文本自适应缩放
     */
    private void resizeText() {
        // 获取实际可用于显示文本的宽度
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int availableWidth = getWidth() - horizontalPadding;
        // Before the first layout the width is zero, so this returns with needsResize still true
        // and the next onLayout tries again.
        if (availableWidth <= 0) return;

        CharSequence text = getText();
        if (text == null || text.length() == 0) return;

        // Measuring is done on a copy so the button's own paint keeps its size during the search.
        Paint paint = new Paint(getPaint());
        float minPx = spToPx(minTextSizeSp);
        float maxPx = spToPx(maxTextSizeSp);

        // 二分法查找最佳文字大小
        while (maxPx - minPx > 0.5f) {  // 精度0.5px
            float midPx = (minPx + maxPx) / 2;
            paint.setTextSize(midPx);

            float textWidth = paint.measureText(text.toString());
            if (textWidth > availableWidth) {
                maxPx = midPx;
            } else {
                minPx = midPx;
            }
        }

        // 使用二分法找到的能完整显示的文字大小
        setTextSize(TypedValue.COMPLEX_UNIT_PX, minPx);
        // 重置标志，本次调整已经完毕。
        needsResize = false;
    }

    /**
     * 将sp尺寸转换成设备像素px
     */
    private float spToPx(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsResize) {
            resizeText();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change in dimensions sets the flag, and the onLayout that follows performs
        // the resize.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        requestLayout();
    }

    public void setMaxTextSizeSp(float size) {
        maxTextSizeSp = size;
        needsResize = true;
        requestLayout();
    }

    public void setMinTextSizeSp(float size) {
        minTextSizeSp = size;
        needsResize = true;
        requestLayout();
    }

    // 其他必要的构造函数
    public AutoResizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
