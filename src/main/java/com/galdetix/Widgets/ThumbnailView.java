/*
 * Displays a bitmap cropped to fill the view, optionally tilted by an angle, framed by a border
 * and drawn over one or two rotated empty frames so it looks like a stack. Setters store the
 * photo, angle and flags, rebuild the drawing rectangles where needed and request a redraw. onDraw
 * then applies scale and rotation, draws frame and photo, and restores the canvas before drawing
 * the message and progress overlay. Rectangles depend on the view size, so they are rebuilt in
 * onSizeChanged as well.
 */
package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galdetix.Utils.GraphicsHelper;

/*
 * View that shows a cropped photo, optionally rotated, framed and drawn as a stack. When framed there is space between the image and the frame of view
 */
public class ThumbnailView extends BasePhotoView {
	private Bitmap mPhoto;
	private Rect mRectImage = new Rect();	
	private Rect mRectBorder  = new Rect();
	private Rect mRectBorderInner  = new Rect();

	/**
	 * Shrink factor for the current angle; 1 means no tilt.
	 */
	private float mAngleScale = 1;
	private float mAngle = 0;
		
	private boolean mDrawStack = false;
	private boolean mDrawBorder = false;
	
	private View.OnClickListener mOnSizeChangedListener = null;
	
	public ThumbnailView(Context ctx) {
		super(ctx);
	}

	public ThumbnailView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/*
	 * Overriden methods
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (getBackground() != null)
			getBackground().draw(canvas);
	
		// Rotation and scale apply only until restore, so the message and progress overlay below
		// stays upright.
		canvas.save();
		drawStackAndRotate(canvas);
		drawBorder(mRectBorder, canvas);

		if (mPhoto != null) {
			// Keeps the photo inside the 3-pixel inset when a border is drawn.
			canvas.clipRect(mRectBorderInner);
			drawPhoto(canvas, mPhoto, mRectImage, null, mBrushFade);
		}
		else {
			// Without a photo the view shows a faint translucent white fill instead.
			canvas.drawColor(Color.argb(34, 255, 255, 255));
		}
			
		canvas.restore();
		drawMessageAndProgress(canvas);
	}
	
	/*
	 * Draws a photo with its border, using the given brush
	 */
	private void drawPhoto(Canvas canvas, Bitmap photo, Rect rectImage, Rect rectBorder, Paint brush) {
		if (photo == null || photo.isRecycled())
			return;
		
		try {
			// onDraw passes null here, so no border is drawn at this point.
			drawBorder(rectBorder, canvas);
			
			canvas.drawBitmap(photo, GraphicsHelper.getBitmapRect(photo), rectImage, brush);
		} 
		catch(RuntimeException ex) {
			Log.w("GaldeTix", "Could not draw picture.");
			ex.printStackTrace();
		}
	}

	private void drawBorder(Rect rect, Canvas canvas) {
		if (mDrawBorder && rect != null) {
			//semi transparent hole where to draw the picture
			canvas.drawRect(rect, mBrushClear);		
			canvas.drawRect(rect, mBrushFrame);			
		}		
	}
	
	private void drawStackAndRotate(Canvas canvas) {
		canvas.scale(mAngleScale, mAngleScale, getWidth() / 2f, getHeight() / 2f);
		
		if (mDrawStack && mDrawBorder) {
			// One frame per 4 degrees, clamped to 1 or 2; angle 9 gives round(2.25) = 2 frames,
			// each rotated 4.5 degrees, which adds up to the full tilt.
			int nFrames = Math.round(Math.abs(mAngle) / 4);
			nFrames = Math.max(nFrames, 1);
			nFrames = Math.min(nFrames, 2);
			for (int i = 0; i < nFrames; i ++) {
				drawBorder(mRectBorder, canvas);
				canvas.rotate(mAngle / nFrames, getWidth() / 2f, getHeight() / 2f);
			}
		}
		else {
			canvas.rotate(mAngle, getWidth() / 2f, getHeight() / 2f);
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The photo's pixel size is the desired size, 0 when there is no photo.
		int width = getMeasure(widthMeasureSpec, (mPhoto != null)? mPhoto.getWidth() : 0, getPaddingLeft() + getPaddingRight());
		int height = getMeasure(heightMeasureSpec, (mPhoto != null)? mPhoto.getHeight() : 0, getPaddingTop() + getPaddingBottom());
	    setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		makeRectangles();
		
		// The click listener is reused as a size notification, receiving this view.
		if (mOnSizeChangedListener != null)
			mOnSizeChangedListener.onClick(this);
	}

	private void makeRectangles() {
		Rect rectBorderPadding = new Rect(3, 3, 3, 3);
		mRectImage = GraphicsHelper.makeRectangle(GraphicsHelper.getBitmapRect(mPhoto), this, GraphicsHelper.ScaleModes.CROP, null);

		mRectBorder = GraphicsHelper.getViewRect(this);
		mRectBorderInner = new Rect(mRectBorder);
		if (mDrawBorder) {
			// Shrinks the clip area by 3 on each side so the frame stays visible around the photo.
			GraphicsHelper.contractRect(mRectBorderInner, rectBorderPadding);		
		}
	}
	
	/*
	 * Public methods
	 */
	
	//sets the photo, or clears it when null
	public void setPhoto(Bitmap photo) {
		if (photo != null) {
			mPhoto = photo;
			setProgress(100);
		}
		else {
			mPhoto = null;
			setProgress(-1, false);
		}
		makeRectangles();
		// postInvalidate allows calling this from a non-UI thread.
		postInvalidate();
	}

	public void setDrawStack(boolean drawStack) {
		mDrawStack = drawStack;
		invalidate();
	}
	
	public void setDrawBorder(boolean drawBorder) {
		mDrawBorder = drawBorder;
		// The inner clip rectangle depends on the border.
		makeRectangles();
		invalidate();
	}

	public void setAngle(float angle) {
		mAngle = angle;
		// Equals 1 / (cos a + sin a), so a rotated square still fits its bounds; angle 10 gives 1
		// / (0.985 + 0.174) ≈ 0.863, angle 0 gives 1.
		mAngleScale = (float)(1 / (Math.sqrt(2) * Math.cos(Math.PI / 4 - Math.abs(Math.toRadians(angle)))));
		invalidate();
	}
	
	public void setAngleRandom(float maxAngle) {
		// Random sign times a multiple of 3; maxAngle 9 yields ±3, ±6 or ±9.
		float angle = Math.round(Math.signum(Math.random() - 0.5) * Math.ceil(Math.random() * maxAngle / 3) * 3);
		setAngle(angle);
	}
	
	public void setOnSizeChangedListener(View.OnClickListener listener) {
		mOnSizeChangedListener = listener;
	}
}
