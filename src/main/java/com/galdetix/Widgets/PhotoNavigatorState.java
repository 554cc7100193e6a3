/*
 * Holds the zoom, the view position of the photo's center (the pan) and a horizontal strip scroll
 * offset, and publishes them as an Observable. Setters call setChanged only when a value differs,
 * so observers hear nothing until fixPan, multiplyZoom or mAnimationHandler calls notifyObservers.
 * Animations run on background threads that sleep 20 ms per frame and post each frame as a Message
 * to mAnimationHandler. The handler applies the frame through the same setters on its own thread.
 * getFixedPanCenter gives the clamped pan that fixPan applies at once and that the pan spring
 * moves toward.
 */
package com.galdetix.Widgets;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Interpolator;

import java.util.Observable;

public class PhotoNavigatorState extends Observable {
	
	private static final float TENSION = -20.0f;
	private static final float FRICTION = -2.0f;
	private static final int MASS = 2;
	/**
	 * The spring divides acceleration and velocity by 50, a 1/50 s time step that matches its 20
	 * ms sleep.
	 */
	private static final int FRAMERATE = 50;
    /**
     * A pan within 30 px of its limit jumps onto that limit.
     */
    private static final int SNAP = 30;
	
    /**
     * These serve as Message.what values. For ZOOM_MODE, arg1 carries the zoom times 100.
     */
    private static final int ZOOM_MODE = 0;
    private static final int PAN_XY_MODE = 1;
    private static final int FLING_MODE = 2;

	/**
	 * Tracks only the pan spring thread, so cancelAnimation cannot stop threads started by
	 * animate.
	 */
	Thread animationThread;
    
	private float mZoom = 1.0f;
    
    private int mPanX = 0;
    private int mPanY = 0;
    
    private float mVelocityX = 0.0f;
    private float mVelocityY = 0.0f;
    
    private int mZoomCenterX = 0;
    private int mZoomCenterY = 0;
    
    /**
     * Written by FLING_MODE frames; scrollToIndex targets -(mViewWidth + 10) * index.
     */
    private int mScrollX = 0;
    
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private int mPhotoWidth = 0;
    private int mPhotoHeight = 0;
    
    private PhotoNavigatorView mView = null;
    
    
    public PhotoNavigatorState(PhotoNavigatorView view) {
    	mView = view;
    }
    
    /**
     * The zoom center resets to the view middle, for example 540,960 for a 1080x1920 view.
     */
    public void setViewDimensions(int w, int h){
    	mViewWidth = w;
    	mViewHeight = h;
    	mZoomCenterX = (int) ((w) / 2.0f);
    	mZoomCenterY = (int) ((h) / 2.0f);

    	fixPan();
    }
    
    public void setPhotoDimensions(int w, int h){
    	mPhotoWidth = w;
    	mPhotoHeight = h;

    	fixPan();
    }
    
    public void fixPan(){
    	Point dest = getFixedPanCenter();
    	if (dest != null){
        	this.setPanX(dest.x);
        	this.setPanY(dest.y);
    		// Reports only what the setters marked changed. When the photo size is unknown, dest
    		// is null and pan and observers are left untouched.
    		notifyObservers();
    	}
    }
    
    public Point getFixedPanCenter(){
    	Point rc;

    	if (mPhotoWidth != 0 && mPhotoHeight != 0){
            int x = mPanX;
            int y = mPanY;
            
            // Example on x: a photo 1000 wide at zoom 2 in an 800 view gives maxX 1000 and minX
            // -200. A pan of 990 (above 970) becomes 1000, so the photo's left edge lands at 0. A
            // pan of -180 (below -170) becomes -200.
            int maxY = Math.round(mZoom * mPhotoHeight / 2.0f);
            int minY = mViewHeight - Math.round(mZoom * mPhotoHeight / 2.0f);
            int maxX = Math.round(mZoom * mPhotoWidth / 2.0f);
            int minX = mViewWidth - Math.round(mZoom * mPhotoWidth / 2.0f);
            
            // When the zoomed photo fits on this axis, it is centered instead of clamped.
            if (mPhotoHeight * mZoom <= mViewHeight)  
            	y = Math.round(mViewHeight / 2.0f);
            else{
	        	if (y > maxY - SNAP)
	            	y = maxY;
	        	if (y < minY + SNAP)
	            	y = minY;
            }

            if (mPhotoWidth * mZoom <= mViewWidth)
            	x = Math.round(mViewWidth / 2.0f);
            else {
	            if (x > maxX - SNAP)
	            	x = maxX;
	        	if (x < minX + SNAP)
	            	x = minX;
            }
        	
           	rc = new Point(x , y);
    	}
    	else
    		rc = null;

    	return rc;
    }
    
    private void setZoom(float newZoom) {
    	setZoom(newZoom, mZoomCenterX, mZoomCenterY);
    }
    
    /**
     * The zoom center is stored even when the zoom does not change, and without setChanged. The
     * zoom is clamped, then the pan is scaled so the photo point under (zoomx, zoomy) stays put.
     * Example: pan 500, zoom 1 to 2 at zoomx 300 gives ratio 2 and a pan of 1000 - 300 = 700.
     */
    public void setZoom(float newZoom, int zoomx, int zoomy) {
    	mZoomCenterX = zoomx;
    	mZoomCenterY = zoomy;

        if (mZoom != newZoom && mPhotoWidth > 0 && mPhotoHeight > 0 ){

	    	// Example: an 800x1200 view and a 1600x1200 photo give scales 0.5 and 1, so zoom can
	    	// go no lower than 0.5.
	    	float widthScale = (float)mViewWidth / (float)mPhotoWidth;
	    	float heightScale = (float)mViewHeight / (float)mPhotoHeight;
	    	
	    	// do not scale more than fit to screen
	    	float zoomLimitMin = Math.min(1.0f, Math.min(widthScale, heightScale));
	    	
	    	float zoomLimitMax = 4.0f;
	    	newZoom = Math.max(zoomLimitMin, Math.min(newZoom, zoomLimitMax));
	    			
    		// scale the pan around the zoom center
    		float ratio = newZoom / mZoom;
    		mPanX = Math.round(mPanX * ratio + zoomx * (1 - ratio));
    		mPanY = Math.round(mPanY * ratio + zoomy * (1 - ratio));
	        mZoom = newZoom;
	        setChanged();
        }
    }
    
    public void setPanX(int x) {
    	if (mPanX != x){
	        mPanX = x;
	        setChanged();
    	}
    }

    public void setPanY(int y) {
    	if (mPanY != y){
	        mPanY = y;
	        setChanged();
    	}
    }
    
    public void setScrollX(int scrollX){
    	if (mScrollX != scrollX){
    		mScrollX = scrollX;
    		setChanged();
    	}
    }

    public void setPan(int x, int y) {
    	if (mPanX != x || mPanY != y){
	    	mPanX = x;
	    	mPanY = y;
	        setChanged();
    	}
    }
    
    public void setZoomCenter(int x, int y) {
    	if (mZoomCenterX != x || mZoomCenterY != y){
    		mZoomCenterX = x;
    		mZoomCenterY = y;
	        setChanged();
    	}
    }

    /**
     * A dx of 0 leaves the offset and the changed flag alone.
     */
    public void offsetScrollX(int dx){
    	if (dx != 0)
    		setScrollX(mScrollX + dx);
    }
    
    public void offsetPan(int dx, int dy){
    	setPan(mPanX + dx, mPanY + dy);
    }
    
    public void resetZoom() {
    	setZoom(1.0f);
    }

    /**
     * A factor of 1 skips the zoom change but still flushes any pending setChanged to observers.
     */
    public void multiplyZoom(float zoom) {
    	if (zoom != 1.0f)
    		setZoom(getZoom() * zoom);
        
        notifyObservers();
    }
    
    public int getPanX() {
        return mPanX;
    }

    public int getScrollX() {
        return mScrollX;
    }

    public int getPanY() {
        return mPanY;
    }
    
    public float getZoom() {
        return mZoom;
    }


    /**
     * Centers a rectangle of the given size times zoom on the pan. Example: pan (400,600) and
     * 1000x500 at zoom 0.5 give (150,475,650,725).
     */
    public Rect getZoomPanRect(int width, int height) {
       Rect rect = new Rect();

        float left = mPanX - (width * mZoom / 2f);
        float top = mPanY - (height * mZoom / 2f);
        float right = mPanX + (width * mZoom / 2f);
        float bottom = mPanY + (height * mZoom / 2f);
        RectF dstRectF = new RectF(left, top, right, bottom);
        dstRectF.round(rect);

        return rect;
    }
    
    public interface OnAnimationCompleteListener {
    	public void OnAnimationComplete();
    }
    
    /**
     * The restoring force is -20 times offset, scaled by 50 within 15 px of the target and by 10
     * beyond. Example: offset 100 gives -20000, and offset 10 gives -10000.
     */
    private double getSnappedTension(double offset){
        double value = TENSION * ((Math.abs(offset) < 15)? 50: 10);
        value *= offset;
        return value;    	
    }
    
    /**
     * The damping coefficient is -10, or -60 when 0 < |offset| < 15, so motion near the target
     * settles faster.
     */
    private double getSnappedFriction(double offset){
    	double value = FRICTION;
    	value *= (offset != 0d && Math.abs(offset) < 15)? 30 : 5; 
    	return value;    	
    }
    
    public void zoomToFactor(float factor){

    	// Animates the zoom in hundredths from its current value to 100 (zoom 1.0) over 300 ms
    	// with an ease-out curve. It then springs the pan back into bounds.
    	this.animate((int)(this.mZoom *100), 100, new OvershootInterpolator(0.0f), 300, PhotoNavigatorState.ZOOM_MODE, new OnAnimationCompleteListener(){
    		public void OnAnimationComplete(){
    			animatePanning();
			}
		});
		
    }    
    
    
    public void cancelAnimation(){
    	
    	if (this.animationThread != null && this.animationThread.isAlive()){
    		this.animationThread.interrupt();
    		// Waits for its last step, so it cannot write a velocity after this returns.
    		try { this.animationThread.join(); } catch (InterruptedException e) { }
    	}

    }
    
    public void animatePanning(){
    	animatePanning(0.0f, 0.0f);
    }
    
    /**
     * Interrupts any running pan animation. Every 20 ms a background thread steps a damped spring
     * from the current pan and velocity toward getFixedPanCenter. It stops when both velocity
     * changes fall below 1, when the photo size is not yet known, or when interrupted.
     */
    public void animatePanning(float velX, float velY){
    	// Stopping the old thread first keeps a single spring thread updating mVelocityX and
    	// mVelocityY.
    	cancelAnimation();
    	
    	this.mVelocityX = velX;
    	this.mVelocityY = velY;
    	
    	animationThread = new Thread(new Runnable(){
			public void run(){
				
				double damping;
				double acceleration;
		        
		        try {
		        	
		        	float nextVelX;
		        	float nextVelY;		        	
		        	
		        	float nextX = 0.0f;
		        	float nextY = 0.0f;
		        	 
		        	Point dest;

		        	// spring towards the fixed pan center, based on the current pan and velocity
		        	while ( !Thread.currentThread().isInterrupted() ){
		                Thread.sleep(20);
		                
		              	
		                dest = PhotoNavigatorState.this.getFixedPanCenter();
		                // Without photo dimensions there is no center to spring to.
		                if (dest == null) break;
		                
		
		                // For each axis: acceleration is (velocity times friction plus tension) /
		                // MASS, velocity grows by acceleration/50, and position by velocity/50.
		                // Example: 100 px from dest at rest gives acceleration -10000, velocity
		                // -200, and a next pan of 96.
		                damping = PhotoNavigatorState.this.mVelocityX * PhotoNavigatorState.this.getSnappedFriction(PhotoNavigatorState.this.mPanX - dest.x);
		    	        acceleration = (damping/MASS) +  (PhotoNavigatorState.this.getSnappedTension(PhotoNavigatorState.this.mPanX - dest.x)/MASS);
						nextVelX = (float) (acceleration / FRAMERATE + PhotoNavigatorState.this.mVelocityX);
						nextX = nextVelX / FRAMERATE + PhotoNavigatorState.this.mPanX;
		                
						damping = PhotoNavigatorState.this.mVelocityY * PhotoNavigatorState.this.getSnappedFriction(PhotoNavigatorState.this.mPanY - dest.y);
						acceleration = (damping/MASS) + (PhotoNavigatorState.this.getSnappedTension(PhotoNavigatorState.this.mPanY - dest.y)/MASS);
						nextVelY = (float) (acceleration / FRAMERATE + PhotoNavigatorState.this.mVelocityY);
						nextY = nextVelY / FRAMERATE + PhotoNavigatorState.this.mPanY;
		
						// The step that trips this test is not posted, so the pan stops at the
						// previous frame.
						if (Math.abs(nextVelX - PhotoNavigatorState.this.mVelocityX ) < 1.0f && Math.abs(nextVelY - PhotoNavigatorState.this.mVelocityY ) < 1.0f){
		    	    			break;
					    	}
			    			
		    	    	// Positions are rounded and sent to the handler, so setPanX, setPanY and
		    	    	// the observers run on the handler's thread.
		    	    	Message msg = Message.obtain(mAnimationHandler, PhotoNavigatorState.PAN_XY_MODE, Math.round(nextX), Math.round(nextY));
		    	    	msg.sendToTarget();
		        	    
		    	    	PhotoNavigatorState.this.mVelocityX = nextVelX;
		    	    	PhotoNavigatorState.this.mVelocityY = nextVelY;
		        	}
		
		        }
		    	catch (InterruptedException e) { 
		    	}
			}
		});
		
		animationThread.setName("Animation Thread for mode " + PAN_XY_MODE);
		animationThread.start();

    }


    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this state.
     */
    private Handler mAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
           case ZOOM_MODE:
        	   // Converts hundredths back to a zoom, for example 150 to 1.5, and scales about the
        	   // stored zoom center.
        	   PhotoNavigatorState.this.setZoom(msg.arg1/100f);
        	   PhotoNavigatorState.this.notifyObservers();
        	   break;

        case PAN_XY_MODE:
              	
        	   PhotoNavigatorState.this.setPanX(msg.arg1);
        	   PhotoNavigatorState.this.setPanY(msg.arg2);
        	   PhotoNavigatorState.this.notifyObservers();
        	   
        	   break;

        case FLING_MODE:
        	PhotoNavigatorState.this.setScrollX(msg.arg1);
     	   	PhotoNavigatorState.this.notifyObservers();
     	   break;
        
        }
        
       
          }
        };

        
    /**
     * Computes t' = (t - 1)^2 * ((tension + 1)(t - 1) + tension) + 1, which maps 0 to 0 and 1 to
     * 1. Tension 0 reduces to 1 - (1 - t)^3, an ease-out. Tension 2 passes 1 before settling.
     */
    public class OvershootInterpolator implements Interpolator {
        private final float mTension;

        public OvershootInterpolator() {
            mTension = 2.0f;
        }

        public OvershootInterpolator(float tension) {
            mTension = tension;
        }

        public float getInterpolation(float t) {
            t -= 1.0f;
            return t*t*((mTension + 1) * t + mTension) + 1.0f;
        }
    }

    

	
	/**
	 * Each frame sets x to elapsed time over duration and posts the value interpolated between
	 * start and end. The finally block posts valueEnd and calls the listener even when
	 * interrupted, and the listener runs on this background thread.
	 */
	public void animate(final int valueStart, final int valueEnd, final Interpolator interpolator, final int duration, final int mode, final OnAnimationCompleteListener listener){
		Thread t = new Thread(new Runnable(){
		
			public void run(){

				try {
					float x = 0.0f;
			        long startTime = System.currentTimeMillis();
		
			        while (x < 1.0f ){
			
		                
	                    Thread.sleep(20);
	                    
	                    
	                    x = ((float) (System.currentTimeMillis() - startTime)) / (float)duration;
			
			    	    int value = Math.round(valueStart + interpolator.getInterpolation(x)*(valueEnd - valueStart));
			    	    Message msg = Message.obtain(mAnimationHandler, mode, value, valueEnd);
			    	    msg.sendToTarget();
	
			        }
					
			        
				}
				catch (InterruptedException e) {
				}
				finally{
					
	        	    Message msg = Message.obtain(mAnimationHandler, mode, valueEnd, valueEnd);
	        	    msg.sendToTarget();
	        	    
	        	    if (listener != null)
	        	    	listener.OnAnimationComplete();
				}
			}
		});
		t.setName("Animation Thread for mode " + mode);
		t.start();
	}

	/**
	 * Animates the scroll offset to -(mViewWidth + 10) * index; for example, width 1080 and index
	 * 2 give -2180. For a nonzero index, the completion is posted to the view so the listener runs
	 * on its thread.
	 */
	public void scrollToIndex(final int index, final PhotoNavigatorView.NavigatorListener listener){
		
		
		this.animate(this.mScrollX, -(this.mViewWidth+10)*index, new OvershootInterpolator(0.0f), 300, PhotoNavigatorState.FLING_MODE, new OnAnimationCompleteListener(){
    		public void OnAnimationComplete(){
    			if (index != 0 && listener != null){
    				mView.post(new Runnable() {
    				    public void run() {
    				    	listener.onScrollCompleted(index);
    				    }
    				});
    			}
			}
		});

	}
}
