/*
 * Draws a horizontal progress bar split into equal-width segments, one per color in colorArray,
 * and fills them left to right as progress rises toward max. The colors come from an integer-array
 * resource named by the progressDrawable attribute. progress and max come from the standard
 * attributes, with defaults 0 and 100. Each setter replaces one value and calls invalidate so
 * onDraw repaints.
 */
package com.sydelix.lcm.customerserviceprovider.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MultiColorProgressBar extends View {

    private int mProgress;
    private int mMax;
    private Paint mPaint;
    
    private int[] colorArray;
    private static final int[] ATTRS = {android.R.attr.progressDrawable,android.R.attr.progress,android.R.attr.max};


    public MultiColorProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public MultiColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MultiColorProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init (context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs){
        // ATTRS indexes 0, 1 and 2 map to progressDrawable, progress and max, which is why
        // getResourceId and getInt use those positions.
        TypedArray array = context.obtainStyledAttributes(attrs, ATTRS);
        int resourceId = array.getResourceId(0, -1);
        try {
            // If progressDrawable is absent the id is -1 and getIntArray throws. The exception is
            // only printed, and colorArray stays null, so onDraw paints nothing until
            // setColorArray is called.
            colorArray = context.getResources().getIntArray(resourceId);
        } catch (Exception e){
            e.printStackTrace();
        }
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mProgress = array.getInt(1, 0);
        mMax = array.getInt(2, 100);
        array.recycle();
        
    }


    public int[] getColorArray() {
        return colorArray;
    }


    public int getMax() {
        return mMax;
    }


    public int getProgress() {
        return mProgress;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            super.onDraw(canvas);
            setBackgroundResource(android.R.color.white);
            int height = getHeight();
            // The line runs along y = 0 with a stroke twice the height, so its lower half exactly
            // covers the view from top to bottom.
            mPaint.setStrokeWidth(height*2);
            if(colorArray !=null && colorArray.length>0){
                // width of each color segment
                int offSet = getWidth() / colorArray.length;
                double radix = 1.0d*mMax/colorArray.length;
                // Example: width 300, three colors, max 100, progress 50 gives offSet 100 and
                // radix 33.33. count is ceil(1.5) = 2, so color 0 fills 0 to 100. Color 1 starts
                // at 100 and, since 2 × 33.33 > 50, stops at (50 − 33.33) / 33.33 × 100 + 100 =
                // 150.
                int count = (int)Math.ceil(mProgress/radix);
                for (int i = 0; i < count; i++) {
                    mPaint.setColor(colorArray[i]);
                    int start = i * offSet;
                    int stop = start + offSet;
                    if((i+1)*radix>mProgress){
                        stop = (int)((mProgress - i*radix)/radix*offSet) + start;
                    }
                    canvas.drawLine(start, 0, stop, 0, mPaint);
                }
            }
        }
    }

    public void setColorArray(int[] colorArray) {
        this.colorArray = colorArray;
        invalidate();
    }


    public void setMax(int max) {
        this.mMax = max;
        invalidate();
    }


    public void setProgress(int progress) {
        this.mProgress = progress;
        invalidate();
    }
}
