package com.galdetix.Utils;

import android.graphics.Bitmap;

import java.util.LinkedList;

public class BitmapCache {
	
	private int MAXSIZE = 50;
	private LinkedList<Bitmap> mQueue = new LinkedList<Bitmap>();
	
	public BitmapCache(int size){ MAXSIZE = size; }
	
	/**
	 * Keeps at most MAXSIZE bitmaps and drops the oldest first. A bitmap already queued is not
	 * added again and does not move.
	 */
	public void push(Bitmap bmp){
		
		if(!mQueue.contains(bmp))
			mQueue.add(bmp);
		
		if(mQueue.size() > MAXSIZE)
			mQueue.poll();
		
	}
	
	public void clear(){
		
		mQueue.clear();
		
	}

}
