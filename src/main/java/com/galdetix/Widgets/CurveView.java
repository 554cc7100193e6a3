package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A curve view to display some schemas
 * 
 */
public class CurveView extends View
{
	// Controls
	private static Paint mBrushStroke;
	private static Paint mBrushFill;
	private float[][] values;
	private float max;
	private static int[] mColors;
	
	static{
		mBrushStroke = new Paint();
		mBrushStroke.setColor(Color.WHITE);
		mBrushStroke.setStrokeWidth(2);
		mBrushStroke.setStyle(Paint.Style.STROKE);
		mBrushStroke.setAntiAlias(true);
		
		mBrushFill = new Paint();
		mBrushFill.setColor(0x22FFFFFF);
		mBrushFill.setStyle(Paint.Style.FILL);
		mBrushFill.setAntiAlias(true);

		mColors = new int[] {
				Color.RED,
				Color.GREEN,
				Color.BLUE,
				Color.WHITE};
	}
	
	
	public CurveView(Context context)
	{
		super(context);
		
		max = 1;
		
	}
	
	
	public CurveView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		
		max = 1;
		
	}
	
	/**
	 * @return the values
	 */
	public float[][] getValues()
	{
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(float[][] values)
	{
		this.values = values;
		
		max = 0;
		// Requires at least four series. max is the largest value across all four and starts at 0,
		// so it is never negative.
		for(float l: values[0])
			max = max < l ? l : max;
		for(float l: values[1])
			max = max < l ? l : max;
		for(float l: values[2])
			max = max < l ? l : max;
		for(float l: values[3])
			max = max < l ? l : max;
		// With no positive value, 1 keeps onDraw from dividing by 0; the curves lie at the bottom.
		if (max == 0) max = 1;
		
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		if(values == null || values.length <= 2)
			return;
		
		int w = getMeasuredWidth()-getPaddingLeft()-getPaddingRight();
		int h = getMeasuredHeight()-getPaddingTop()-getPaddingBottom();
		
		// Draw the background according to state
		Drawable d = getBackground();
		if(d != null) d.draw(c);

		c.save();
		c.translate(getPaddingLeft(), getPaddingTop());
		
		// Draw curve
		for(int j=0;j<4;j++)
		{	
			Path path = new Path();
			// The path starts and ends at the bottom, 10px outside each side, so the fill closes
			// along the base.
			path.moveTo(-10,h); // Begins offleft for style
			for(int i=0;i<values[j].length; i++)
			{
				// Integer division: with w=300 and 7 points, i=1 gives x=42. The last point lands
				// at 258, not at w.
				float x = i*w/values[j].length;
				// A value equal to max is drawn at the top (y=0), and 0 is drawn at the bottom
				// (y=h).
				float y = h*(1-values[j][i]/max);
				
				path.lineTo(x,y);
			}
			path.lineTo(w+10,h); // Completes offright for style
			
			// The shared static stroke paint is recoloured per series: red, green, blue, then
			// white.
			mBrushStroke.setColor(mColors[j]);
			// Fill goes before stroke so the outline stays visible on top.
			c.drawPath(path, mBrushFill);
			c.drawPath(path, mBrushStroke);
		}
		
		c.restore();
	}
}
