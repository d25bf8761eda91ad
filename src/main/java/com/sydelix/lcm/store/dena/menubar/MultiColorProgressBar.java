/*
 * Draws a horizontal bar split into equal segments, one per colour in an integer array resource,
 * and fills them left to right in proportion to progress against max. Colours, progress and max
 * come from the XML attributes in init or from the setters, each of which calls invalidate so
 * onDraw repaints with the new state.
 */
package com.sydelix.lcm.store.dena.menubar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** @description 多彩进度条
 */
public class MultiColorProgressBar extends View {
	private static final int[] ATTRS = new int[] {
			android.R.attr.progressDrawable,
			android.R.attr.progress,
			android.R.attr.max
	};

	private int[] colorArray;
	private Paint mPaint;
	private int mProgress;
	private int mMax;

	public MultiColorProgressBar(Context context) {
		super(context);
	}

	public MultiColorProgressBar(Context context, AttributeSet attrs)	{
		super(context, attrs);
		init(context, attrs);
	}

	public MultiColorProgressBar(Context context, AttributeSet attrs, int defStyle)	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);

		// With no colour resource the id is -1, the lookup throws and is caught, so colorArray
		// stays null and onDraw draws no segments.
		int colorsId = typedArray.getResourceId(0, -1);
		try {
			colorArray = context.getResources().getIntArray(colorsId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);

		mProgress = typedArray.getInt(1, 0);
		mMax = typedArray.getInt(2, 100);

		typedArray.recycle();
	}

	public void setColorArray(int[] colorArray) {
		this.colorArray = colorArray;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public int getMax() {
		return mMax;
	}

	public int getProgress() {
		return mProgress;
	}

	public int[] getColorArray() {
		return colorArray;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		setBackgroundResource(android.R.color.white);

		final int height = getHeight();
		// The line is drawn along y = 0 and its stroke is centred there, so at twice the height
		// the lower half covers the whole view.
		mPaint.setStrokeWidth(height * 2);

		if (colorArray == null || colorArray.length <= 0)
			return;

		// Example: width 300, three colours, max 100, progress 50 gives w 100, pro about 33.3 and
		// sum ceil(1.5) = 2; segment 0 is drawn in full from 0 to 100, and segment 1 is cut at 100
		// + (int)(16.7 / 33.3 * 100) = 150.
		final int w = getWidth() / colorArray.length;
		final double pro = mMax * 1.0 / colorArray.length;

		final int sum = (int) Math.ceil(mProgress / pro);

		for (int i = 0; i < sum; i++) {
			mPaint.setColor(colorArray[i]);

			int start = i * w;
			int offset = start + w;
			if ((i + 1) * pro > mProgress) {
				offset = start + (int) ((mProgress - i * pro) / pro * w);
			}
			canvas.drawLine(start, 0, offset, 0, mPaint);
		}
	}
}
