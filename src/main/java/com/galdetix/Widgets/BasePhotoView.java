package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galdetix.R;
import com.galdetix.Utils.TextHelper;

/**
 * Base class for PhotoView and ThumbnailView
 * 
 */
public abstract class BasePhotoView extends View
{
	// Shared values
	protected static int mColor = Color.parseColor("#42A9F6");

	// Controls
	protected static Paint mBrushFade = new Paint();
	/**
	 * These paints are static, so every photo and thumbnail view shares them.
	 */
	protected static Paint mBrushClear;
	protected static Paint mBrushStroke;
	protected static Paint mBrushFill;
	protected static Paint mBrushText;
	protected static Paint mBrushFrame;
		
	// Thumbnail states
	protected Integer mProgress = -1;
	protected String mMessage = null;
	

	/**
	 * Static builder
	 */
	static{
		// Static, for all photo views
		mBrushFade.setAntiAlias(true);
		mBrushFade.setFilterBitmap(true);
		mBrushFade.setDither(true);

		// Static, for thumbnail views only 
		mBrushClear = new Paint();
		mBrushClear.setColor(0xFF000000);
		mBrushClear.setStyle(Paint.Style.FILL);
		
		// Static, for clear progression circle 
		mBrushStroke = new Paint();
		mBrushStroke.setColor(0xFFFFFFFF);
		mBrushStroke.setStrokeWidth(15);
		mBrushStroke.setStyle(Paint.Style.STROKE);
		mBrushStroke.setStrokeCap(Paint.Cap.ROUND);
		mBrushStroke.setAntiAlias(true);
		
		mBrushFill = new Paint();
		mBrushFill.setColor(mColor);
		mBrushFill.setStrokeWidth(11);
		mBrushFill.setStyle(Paint.Style.STROKE);
		mBrushFill.setStrokeCap(Paint.Cap.ROUND);
		mBrushFill.setAntiAlias(true);
		
		mBrushText = new Paint();
		mBrushText.setColor(mColor);
		mBrushText.setTextAlign(Paint.Align.CENTER);
		mBrushText.setTypeface(Typeface.DEFAULT_BOLD);
		mBrushText.setTextSize(12);
		mBrushText.setAntiAlias(true);

		mBrushFrame = new Paint();
		mBrushFrame.setColor(0xFFFFFFFF);
		mBrushFrame.setStrokeWidth(2);
		mBrushFrame.setStyle(Paint.Style.STROKE);
		mBrushFrame.setShadowLayer(3, 1.5f, 1.5f, Color.BLACK);
		mBrushFrame.setAntiAlias(true);
	}
	
	
	public BasePhotoView(Context context)
	{
		super(context);
	}
	
	
	public BasePhotoView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}
	
	
	/**
	 * Set if dithering is active on a thumbnail view
	 * @param active
	 */
	public void setDither(boolean active)
	{
		// mBrushFrame is static, so this changes dithering for every view, not only this one.
		mBrushFrame.setDither(active);
	}
	
	

	/**
	 * Set the progression of loading
	 * @param progress between 0(begins to load) and 100(ready), -1(wait) or -2(failed)
	 */
	public void setProgress(int progress)
	{
		setProgress(progress, true);
	}
	
	/**
	 * Set the progression of loading
	 * @param progress
	 * @param invalidate if developer decides to refresh (disabled if multiple call)
	 */
	public void setProgress(int progress, boolean invalidate)
	{
		// Only the upper bound is clamped. -1 and -2 stay as the waiting and failed markers, and
		// 150 becomes 100.
		mProgress = Math.min(progress,100);

		// The branch tests the raw argument. Any value of 100 or more clears the message.
		if(progress == -1)
			mMessage = TextHelper.T(R.string.ui_widget_waiting);
		else if(progress == -2)
			mMessage = TextHelper.T(R.string.ui_widget_failed);
		else if(progress >= 100)
			mMessage = null;
		else
			mMessage = TextHelper.T(R.string.ui_widget_loading, ""+mProgress);
		
		// postInvalidate lets a loader thread call this, not just the UI thread.
		if(invalidate)
			postInvalidate();
	}

	
	/**
	 * Draws a progress message on a specific canvas
	 * @param canvas
	 */
	protected void drawMessageAndProgress(Canvas canvas)
	{
		// Spinner radius is 15% of the smaller side, and its centre sits 15px above the view
		// centre. For a 200x100 view, r=15 and the box runs from (85,20) to (115,50).
		float rSpin = Math.min(getWidth(), getHeight()) * 0.15f;
		RectF rectSpin = new RectF(getWidth() * 0.5f - rSpin,
														getHeight() * 0.5f - rSpin -15, 
														getWidth() * 0.5f + rSpin,
														getHeight() * 0.5f + rSpin -15);
		// Displays Message
		if(mMessage != null)
			canvas.drawText(mMessage, getWidth()/2.0f, mProgress>0?rectSpin.bottom+30:getHeight()/2.0f, mBrushText);
		// And progression
		if(mProgress > 0 && mProgress < 100)
		{
			// The arc starts at the top (-90°) and sweeps 3.6° per percent, so 25 gives 90°. The
			// wide white stroke goes first so the 11px coloured arc on top shows a 2px white edge
			// on each side.
			canvas.drawArc(rectSpin, -90, 360.0f * mProgress / 100.0f, false, mBrushStroke);
			canvas.drawArc(rectSpin, -90, 360.0f * mProgress / 100.0f, false, mBrushFill);
		}
	}
	
	/**
	 * Simple method to take a measure
	 */
	protected int getMeasure(int measureSpec, int value, int addedPadding)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		int result = 0;
		// A GONE view always measures 0, whatever the spec.
		if(getVisibility() == View.GONE)
			result = 0;
		else if (specMode == MeasureSpec.EXACTLY)
			result = specSize;
		else
		{
			// With UNSPECIFIED, the size is the content plus padding. AT_MOST caps it at the spec
			// size.
			result = value + addedPadding;
			if(specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}
		
		return result;
	}
}
