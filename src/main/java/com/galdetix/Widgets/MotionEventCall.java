/*
 * Looks up MotionEvent's getPointerCount and indexed getX/getY once through reflection when the
 * class loads. Each static helper then calls the method it found. If the lookup failed or the call
 * throws, it falls back to a single-pointer answer: a count of 1, or the event's primary
 * getX/getY.
 */
package com.galdetix.Widgets;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MotionEventCall {
	private static Method mGetPointerCount;
	private static Method mGetX;
	private static Method mGetY;

	static {
	    init();
    }
    
    /**
     * The lookups run in order, so if getX(int) is missing, mGetPointerCount is already set while
     * mGetX and mGetY stay null. A count above 1 can then come with primary-pointer coordinates.
     */
    private static void init() {
        try {
            mGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
            
            mGetX = MotionEvent.class.getMethod("getX", int.class);
            mGetY = MotionEvent.class.getMethod("getY", int.class);
        } catch (NoSuchMethodException nsme) {
            // Eat it... will only have one point
        }
    }

    public static int getPointerCount(MotionEvent ev) {
    	int count = 1;

        if (mGetPointerCount != null) {
            try {
                // Any exception from invoke or the Integer cast leaves count at 1.
                count = (Integer) mGetPointerCount.invoke(ev);
            } catch (Exception e) {
                // Eat it... will only have one point
            }
        }
        return count;
    }
    
    public static float getX(MotionEvent ev, int pos) {
    	float x;
        if (mGetX != null) {
            try {
                // For example, pos 1 on a two-finger event gives the second pointer's x. An index
                // the event rejects throws inside invoke and falls back to the primary x.
                x = (Float) mGetX.invoke(ev, new Integer(pos));
            } catch (Exception e) {
                // Eat it... will only have one point
            	x = ev.getX();
            }
        }
        else
        	x = ev.getX();
        return x;
    }
    
    public static float getY(MotionEvent ev, int pos) {
    	float y;
    	if (mGetY != null) {
            try {
                y = (Float) mGetY.invoke(ev, new Integer(pos));
            } catch (Exception e) {
                // Eat it... will only have one point
            	y = ev.getY();
            }
        }
    	else
        	y = ev.getY();
        return y;
    }
}
