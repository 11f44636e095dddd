/*
 * An EditText that draws a horizontal line under each text line. The number of lines is the larger
 * of the lines that fit in the view height and the current text line count. For example, height
 * 300 and line height 30 give 10 lines, and text with 12 lines gives 12.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
    private Rect mRect;
    private Paint mPaint;

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
 
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(0xFFE3DFD7);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
    	// draw lines over the full height, or over all text lines if there are more
    	int linecount = 0;
    	if((this.getHeight()/this.getLineHeight()) > this.getLineCount()){
    		linecount = this.getHeight()/this.getLineHeight();
    	}
    	else{
    		linecount = this.getLineCount();
    	}
    	
    	
    	Rect r = mRect;
        Paint paint = mPaint;
        
        // Returns the first line's baseline. Each line is drawn 1 pixel below it, and each step
        // moves down one line height.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < linecount; i++) {

            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();
        }

        // The lines are drawn before the text, so the text is painted on top of them.
        super.onDraw(canvas);
    }
}
