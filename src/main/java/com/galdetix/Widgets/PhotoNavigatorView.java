package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * Full-screen photo view. Its PhotoNavigatorState holds zoom, pan and the horizontal swipe scroll;
 * the NavigatorGestureDetector turns touches into drags, flings, pinches and taps on it.
 */
public class PhotoNavigatorView extends BasePhotoView implements Observer, NavigatorGestureDetector.OnGestureListener
{
	public interface NavigatorListener
	{
		/** Called once a swipe has moved the photo out, with -1 (previous) or 1 (next). */
		void onScrollCompleted(int index);
	}

	private final PhotoNavigatorState mState;
	private final NavigatorGestureDetector mGestureDetector;
	private NavigatorListener mListener = null;
	private Bitmap mPhoto = null;
	private boolean mFlung = false;

	public PhotoNavigatorView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		// Both bind their handlers to the UI thread that inflates the view.
		mState = new PhotoNavigatorState(this);
		mState.addObserver(this);
		mGestureDetector = new NavigatorGestureDetector(this);
	}

	public void setNavigatorListener(NavigatorListener listener)
	{
		mListener = listener;
	}

	/**
	 * Shows the photo fitted to the view and centered, or clears it when null.
	 */
	public void setPhoto(Bitmap photo)
	{
		mState.cancelAnimation();
		mPhoto = photo;
		mState.setScrollX(0);
		if (photo != null)
		{
			// The photo size must be known before any pan or zoom animation starts.
			mState.setPhotoDimensions(photo.getWidth(), photo.getHeight());
			fitPhoto();
			setProgress(100);
		}
		else
			setProgress(-1);
	}

	/**
	 * Multiplies the zoom around the view center, then springs the photo back into the view.
	 */
	public void zoom(float factor)
	{
		if (mPhoto != null)
		{
			mState.multiplyZoom(factor);
			mState.animatePanning();
		}
	}

	private void fitPhoto()
	{
		if (mPhoto != null && getWidth() > 0)
		{
			// The state never zooms below fit-to-view, so asking for 0 fits the photo.
			mState.setZoom(0f, getWidth() / 2, getHeight() / 2);
			mState.fixPan();
		}
	}

	/** True when the zoomed photo is larger than the view, so a drag pans it instead of swiping. */
	private boolean isZoomed()
	{
		return mPhoto != null && (mPhoto.getWidth() * mState.getZoom() > getWidth() || mPhoto.getHeight() * mState.getZoom() > getHeight());
	}

	public void update(Observable observable, Object data)
	{
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mState.setViewDimensions(w, h);
		fitPhoto();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mPhoto != null && !mPhoto.isRecycled())
		{
			Rect rect = mState.getZoomPanRect(mPhoto.getWidth(), mPhoto.getHeight());
			rect.offset(mState.getScrollX(), 0);
			canvas.drawBitmap(mPhoto, null, rect, mBrushFade);
		}
		drawMessageAndProgress(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mFlung = false;
		mGestureDetector.onTouchEvent(ev);
		// A drag that ends without a fling settles: a swipe past half the width goes on to the
		// neighbour, a shorter one springs back, and a zoomed photo springs back into the view.
		if (ev.getAction() == MotionEvent.ACTION_UP && !mFlung && mPhoto != null)
		{
			int scrollX = mState.getScrollX();
			if (scrollX != 0)
				mState.scrollToIndex(Math.abs(scrollX) > getWidth() / 2 ? -Integer.signum(scrollX) : 0, mListener);
			else if (isZoomed())
				mState.animatePanning();
		}
		return true;
	}

	public boolean onDown(MotionEvent e)
	{
		mState.cancelAnimation();
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (mPhoto == null)
			return false;
		if (isZoomed())
			mState.offsetPan(-Math.round(distanceX), -Math.round(distanceY));
		else
			mState.offsetScrollX(-Math.round(distanceX));
		mState.notifyObservers();
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (mPhoto == null)
			return false;
		mFlung = true;
		if (isZoomed())
			mState.animatePanning(velocityX, velocityY);
		else
			mState.scrollToIndex(Math.abs(velocityX) > Math.abs(velocityY) ? (velocityX < 0 ? 1 : -1) : 0, mListener);
		return true;
	}

	public boolean onPinch(MotionEvent e1, float factor)
	{
		if (mPhoto == null)
			return false;
		mState.multiplyZoom(factor);
		return true;
	}

	/** Switches between the photo's own size and fit-to-view. */
	public boolean onDoubleTap(MotionEvent e)
	{
		if (mPhoto == null)
			return false;
		if (mState.getZoom() != 1.0f)
			mState.zoomToFactor(1.0f);
		else
			fitPhoto();
		return true;
	}

	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return performClick();
	}

	public void onLongPress(MotionEvent e)
	{
		performLongClick();
	}

	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
}
