/*
 * An EditText that draws a blue rule under each text line and keeps drawing rules down to the
 * bottom of the view, so empty space looks like lined paper; the text is drawn on top of the
 * rules.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

//this class is to show a line on every line of the EditText
public class LineEditText extends EditText {
    
    //Rect for holding line border
    private Rect textBounds;
    
    //paint for the ruled lines
    private Paint normalBounds;
    
    public LineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        textBounds = new Rect();
        normalBounds = new Paint();
        normalBounds.setStyle(Paint.Style.FILL_AND_STROKE);
        normalBounds.setColor(0xFF0000FF);
   }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Uses whichever is larger: rules that fit the view height or actual text lines. For
        // example, a height of 600 with a line height of 40 gives 15 rules, unless the text has
        // more lines.
        int lineCount = getHeight() / getLineHeight();
        if (getLineCount() > lineCount) {
            lineCount = getLineCount();
        }
        
        Rect r = textBounds;
        Paint p = normalBounds;
        int baseline = getLineBounds(0, r);
     
        for (int i = 0; i < lineCount; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, p);
            baseline += getLineHeight();
        }
        
        // Calling super last paints the text over the rules.
        super.onDraw(canvas);
    }
}
