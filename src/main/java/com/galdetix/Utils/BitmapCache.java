package com.galdetix.Utils;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class BitmapCache {
	
	private int mMaxSize = 50;
	private LinkedList<Bitmap> mQueue = new LinkedList<Bitmap>();
	
	public BitmapCache(int size){ mMaxSize = size; }
	
	/**
	 * Keeps at most mMaxSize bitmaps and drops the oldest first. A bitmap already queued is not
	 * added again and does not move.
	 */
	public void push(Bitmap bmp){
		
		if(!mQueue.contains(bmp))
			mQueue.add(bmp);
		
		if(mQueue.size() > mMaxSize)
			mQueue.poll();
		
	}
	
	public void clear(){
		
		mQueue.clear();
		
	}

}
