package com.galdetix.Widgets;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Gesture detector that also reports pinches through onPinch, reading pointers via
 * MotionEventCall. Its handler binds to the constructing thread, so that thread needs a Looper and
 * receives the timed callbacks.
 */
public class NavigatorGestureDetector {  
	

    /**
     * The listener that is used to notify when gestures occur.
     */
    public interface OnGestureListener {
    	
        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it. This will be triggered immediately for
         * every down event. All other events should be preceded by this.
         * 
         * @param e The down motion event.
         */
        boolean onDown(MotionEvent e);

        /**
         * Notified when a fling event occurs.
         * 
         * @param e1 The first down motion event that started the fling.
         * @param e2 The up motion event that triggered the current onFling.
         * @param velocityX The velocity of this fling measured in pixels per second
         * along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second
         * along the y axis.
         * 
         * @return true if the event is consumed, else false
         */
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY);

        /**
         * Notified when the distance between two pointers changes.
         * 
         * @param e1 The initial on down motion event.
         * @param factor The ratio of the current pointer distance to the previous one.
         * 
         * @return true if the event is consumed, else false
         */
        boolean onPinch(MotionEvent e1, float factor);

        
        /**
         * Notified when a long press occurs with the initial on down {@link MotionEvent}
         * that trigged it.
         * 
         * @param e The initial on down motion event that started the longpress.
         */
        void onLongPress(MotionEvent e);
        
        /**
         * Notified when a scroll occurs with the initial on down {@link MotionEvent}
         * and the current move {@link MotionEvent}. The distance in x and y is
         * also supplied for convenience.
         * 
         * @param e1 The first down motion event that started the scrolling.
         * @param e2 The move motion event that triggered the current onScroll.
         * @param distanceX The distance along the X axis that has been scrolled since the last
         * call to onScroll. This is NOT the distance between {@code e1}
         * and {@code e2}.
         * @param distanceY The distance along the Y axis that has been scrolled since the last
         * call to onScroll. This is NOT the distance between {@code e1}
         * and {@code e2}.
         * 
         * @return true if the event is consumed, else false
         */
        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY);
        
        /**
         * Notified when a tap occurs with the down {@link MotionEvent}
         * that triggered it. This will not be triggered immediately for
         * each down event, but will be ok for most use cases.
         * All other events should be preceded by this.
         * 
         * @param e The down motion event.
         */
        void onShowPress(MotionEvent e);

        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it.
         * 
         * @param e The up motion event that completed the first tap
         * 
         * @return true if the event is consumed, else false
         */
        boolean onSingleTapUp(MotionEvent e);
        

        /**
         * Notified when a single-tap occurs.
         * <p>
         * Unlike {@link OnGestureListener#onSingleTapUp(MotionEvent) onSingleTapUp(MotionEvent)},
         * this will only be called after the detector is confident that the user's
         * first tap is not followed by a second tap leading to a double-tap
         * gesture.
         * 
         * @param e The down motion event of the single-tap.
         * 
         * @return true if the event is consumed, else false
         */
        boolean onSingleTapConfirmed(MotionEvent e);
        
        /**
         * Notified when a double-tap occurs.
         * 
         * @param e The down motion event of the first tap of the double-tap.
         * 
         * @return true if the event is consumed, else false
         */
        boolean onDoubleTap(MotionEvent e);
        
        /**
         * Notified when an event within a double-tap gesture occurs, including
         * the down, move, and up events.
         * 
         * @param e The motion event that occurred during the double-tap gesture.
         * 
         * @return true if the event is consumed, else false
         */
        boolean onDoubleTapEvent(MotionEvent e);
    }

     
   
    /**
     * A long press fires after TAP_TIMEOUT plus half the system long-press timeout, measured from
     * the down time.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout() / 2;
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
        
    private static final int SHOW_PRESS = 1;
    private static final int LONG_PRESS = 2;
    private static final int TAP = 3;

    private final Handler mHandler;
    private final OnGestureListener mListener;
    
    
    private int mTouchSlopSquare;
    /**
     * Fixed 20 px radius; a first tap that moves farther than this can no longer start a double
     * tap. It is not scaled by density.
     */
    private int mBiggerTouchSlopSquare = 20 * 20;
    private int mDoubleTapSlopSquare;
    private int mMinimumFlingVelocity;

    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    private VelocityTracker mVelocityTracker;

    private float mLastMotionX;
    private float mLastMotionY;
	private float mLastPinch;
    private boolean mAlwaysInTapRegion;
    private boolean mAlwaysInBiggerTapRegion;
    
    /**
     * True when the user is still touching for the second tap (down, move, and
     * up events).
     */
    private boolean mIsDoubleTapping;

    private boolean mInLongPress;
    private boolean mStillDown;
    
    /**
     * Creates a GestureDetector with the supplied listener. 
     * You may only use this constructor from a UI thread (this is the usual situation).
     * @see android.os.Handler#Handler()
     * 
     * @param listener the listener invoked for all the callbacks, this must
     * not be null.
     *
     * @throws NullPointerException if {@code listener} is null.
     */
    public NavigatorGestureDetector(OnGestureListener listener) {  
        mHandler = new GestureHandler();
        mListener = listener;  
        init();   
    }
    
    private void init() {
        if (mListener == null) {
            throw new NullPointerException("OnGestureListener must not be null");
        }

        final int touchSlop; 
        
        touchSlop = ViewConfiguration.getTouchSlop();
        mMinimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
        

        mTouchSlopSquare = touchSlop * touchSlop;
        // Squared slops let distances be compared without square roots. Double-tap slop is twice
        // the touch slop, so its square is four times larger: slop 16 gives 1024.
        mDoubleTapSlopSquare = touchSlop * 2 * touchSlop * 2;
        
    }
    
   
    /**
     * Analyzes the given motion event and if applicable triggers the 
     * appropriate callbacks on the {@link OnGestureListener} supplied.
     * 
     * @param ev The current motion event.
     * @return true if the {@link OnGestureListener} consumed the event,
     *              else false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        final float y = ev.getY();
        final float x = ev.getX();
                
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();  
        }
        mVelocityTracker.addMovement(ev);
        
        boolean handled = false;
        
        switch (action) {
        	
            case MotionEvent.ACTION_DOWN:
            	

                // A pending TAP means this down came within DOUBLE_TAP_TIMEOUT of the previous
                // down. Removing it keeps onSingleTapConfirmed from firing for the first half of a
                // double tap.
                final boolean hadTapMessage = mHandler.hasMessages(TAP);
                if (hadTapMessage) mHandler.removeMessages(TAP);
                if ((mCurrentDownEvent != null) &&
                        (mPreviousUpEvent != null) &&
                        hadTapMessage &&
                        isConsideredDoubleTap(mCurrentDownEvent, mPreviousUpEvent, ev)) {
                    // This is a second tap
                    mIsDoubleTapping = true;
                    // Give a callback with the first tap of the double-tap
                    handled |= mListener.onDoubleTap(mCurrentDownEvent);
                    // Give a callback with down event of the double-tap
                    handled |= mListener.onDoubleTapEvent(ev);
                } else {
                    // This is a first tap
                    mHandler.sendEmptyMessageDelayed(TAP, DOUBLE_TAP_TIMEOUT);
                }

                mLastMotionX = x;
                mLastMotionY = y;
                // Kept as a copy because later callbacks pass it as e1 long after this event was
                // dispatched.
                if (mCurrentDownEvent != null) mCurrentDownEvent.recycle();
                mCurrentDownEvent = MotionEvent.obtain(ev);
                
                mAlwaysInTapRegion = true;
                mAlwaysInBiggerTapRegion = true;
                
                mStillDown = true;
                mInLongPress = false;

        	    mHandler.removeMessages(LONG_PRESS);
        	    // Both timers are relative to the down time, not to the current time.
        	    mHandler.sendEmptyMessageAtTime(LONG_PRESS,
        	    		         mCurrentDownEvent.getDownTime() 
        	    		         + TAP_TIMEOUT
        	    		         + LONGPRESS_TIMEOUT);
        	    mHandler.sendEmptyMessageAtTime(SHOW_PRESS,
        	    		                    mCurrentDownEvent.getDownTime() + TAP_TIMEOUT);
        	   
                handled |= mListener.onDown(ev);
                break;               

            case MotionEvent.ACTION_MOVE:
                // The deltas are last minus current, so a finger moving right gives a negative
                // distanceX.
                final float scrollX = mLastMotionX - x;
                final float scrollY = mLastMotionY - y;
                
                // Squared distance from the original down point, compared against the squared
                // slops.
                int deltaX = (int) (x - mCurrentDownEvent.getX());
                int deltaY = (int) (y - mCurrentDownEvent.getY());
                int distance = (deltaX * deltaX) + (deltaY * deltaY);
                
                if (mIsDoubleTapping) {
                    // Give the move events of the double-tap
                    handled |= mListener.onDoubleTapEvent(ev);
                    
                } else if (mAlwaysInTapRegion) {
                    // The first movement beyond touch slop turns the gesture into a scroll and
                    // cancels tap confirmation, show-press and long-press.
                    if (distance > mTouchSlopSquare) {
                        handled = mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
                        mLastMotionX = x;
                        mLastMotionY = y;
                        mAlwaysInTapRegion = false;
                        mHandler.removeMessages(TAP);
                        mHandler.removeMessages(SHOW_PRESS);
                        mHandler.removeMessages(LONG_PRESS);   
                       
                    }
                    if (distance > mBiggerTouchSlopSquare) {
                        mAlwaysInBiggerTapRegion = false;
                    }
                    
                     
                } else if ((Math.abs(scrollX) >= 1) || (Math.abs(scrollY) >= 1)) {

                	// Pinch factor is current spacing over previous spacing between pointer 0 and
                	// pointer 1: 200 px to 220 px gives 1.1. The first multi-pointer move only
                	// records the spacing, because mLastPinch starts at 0.
                	if (MotionEventCall.getPointerCount(ev) > 1){
						 float distX = MotionEventCall.getX(ev, 1) - x;
						 float distY = MotionEventCall.getY(ev, 1) - y;
						 float pinch = (float) Math.sqrt(distX * distX + distY * distY);

                		if (mLastPinch > 0.0f){
    						 float factor = pinch / mLastPinch;
    	                	handled = mListener.onPinch(mCurrentDownEvent, factor);
                		}
                		mLastPinch = pinch;
                	}
                	else
                		handled = mListener.onScroll(mCurrentDownEvent, ev, scrollX, scrollY);
                	
                    mLastMotionX = x;
                    mLastMotionY = y;

                }
                break;
               
            case MotionEvent.ACTION_UP:
            	mStillDown = false;
            	// Resetting here makes each new gesture record its spacing before reporting any
            	// factor.
            	mLastPinch = 0.0f;
                MotionEvent currentUpEvent = MotionEvent.obtain(ev);
                if (mIsDoubleTapping) {
                    // Finally, give the up event of the double-tap
                    handled |= mListener.onDoubleTapEvent(ev);
                } else if (mInLongPress) {
                    // After a long press, the up produces neither a tap nor a fling.
                    mHandler.removeMessages(TAP);
                    mInLongPress = false;
                } else if (mAlwaysInTapRegion) {
                    handled = mListener.onSingleTapUp(ev);
                } else {

                    // A fling must travel the minimum tap distance
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Units of 1000 give pixels per second. Either axis above the system minimum
                    // counts as a fling.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float velocityY = velocityTracker.getYVelocity();
                    final float velocityX = velocityTracker.getXVelocity();

                    if ((Math.abs(velocityY) > mMinimumFlingVelocity)
                            || (Math.abs(velocityX) > mMinimumFlingVelocity)){
                        handled = mListener.onFling(mCurrentDownEvent, currentUpEvent, velocityX, velocityY);
                    }
                }
                // Kept for double-tap detection on the next down.
                if (mPreviousUpEvent != null) mPreviousUpEvent.recycle();
                mPreviousUpEvent = currentUpEvent;
                // The tracker lives for one gesture and is obtained again on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsDoubleTapping = false;
                mHandler.removeMessages(SHOW_PRESS);
                mHandler.removeMessages(LONG_PRESS);
                break;

            // Clears timers, double-tap state and the pinch spacing but keeps mCurrentDownEvent and
            // mPreviousUpEvent.
            case MotionEvent.ACTION_CANCEL:
                mLastPinch = 0.0f;
                mHandler.removeMessages(SHOW_PRESS);
                mHandler.removeMessages(LONG_PRESS);
                mHandler.removeMessages(TAP);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsDoubleTapping = false;
                mStillDown = false;
                if (mInLongPress) {
                    mInLongPress = false;
                }
                break;
               
        }
       
        return handled;
    }
    
    /**
     * Determines whether a pair of taps can be considered a double-tap.
     *
     * @param firstDown The down event of the first tap.
     * @param firstUp The up event of the first tap.
     * @param secondDown The down event of the second tap.
     * @return Whether the taps can be considered a double-tap.
     */
    private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp,
                MotionEvent secondDown) {
            // This flag still describes the previous gesture here, because ACTION_DOWN resets it
            // only after this check.
            if (!mAlwaysInBiggerTapRegion) {
                return false;
            }

            boolean rc;
            		
    		// The second down must come within DOUBLE_TAP_TIMEOUT of the first up and land within
    		// the double-tap slop of the first down.
    		if (secondDown.getEventTime() - firstUp.getEventTime() > DOUBLE_TAP_TIMEOUT){
    	        rc = false;
    		}
    		else {
    	        int deltaX = (int) firstDown.getX() - (int) secondDown.getX();
    	        int deltaY = (int) firstDown.getY() - (int) secondDown.getY();
    	        rc = (deltaX * deltaX + deltaY * deltaY < mDoubleTapSlopSquare);
    		}

    		return rc;
    }
    


    /**
     * Cancels single-tap confirmation. mInLongPress makes the following up swallow any tap or
     * fling.
     */
    private void dispatchLongPress() {
        mHandler.removeMessages(TAP);
        mInLongPress = true;
        mListener.onLongPress(mCurrentDownEvent);
    }

    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }
        
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {
	        case SHOW_PRESS:  
	        	mListener.onShowPress(mCurrentDownEvent);            	  
	            break;  
   
	        case LONG_PRESS:  
	        	dispatchLongPress();  
	            break;  
               
	        // TAP fires DOUBLE_TAP_TIMEOUT after a down with no second down. If the finger is
	        // still down, the confirmation is dropped rather than delayed.
	        case TAP:
                // If the user's finger is still down, do not count it as a tap
                if (!mStillDown) {
                    	mListener.onSingleTapConfirmed(mCurrentDownEvent);
                }
	            break;
	

	        default:  
	                throw new RuntimeException("Unknown message "+msg);   //never  
	        }  	
	    } 
    }

}
