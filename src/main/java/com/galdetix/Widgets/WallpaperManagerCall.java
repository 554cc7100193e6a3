/*
 * Reaches the platform wallpaper manager through reflection and keeps the class and instance in
 * static fields. getInstance must succeed first; the other two methods throw IllegalStateException
 * when no instance is cached. Any reflection failure becomes a return value instead: false from
 * getInstance and setBitmap, -1 from getDesiredMinimumHeight.
 */
package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.Method;

/*
 * Calls WallpaperManager methods through reflection, so it works on devices where the class is missing.
 */
public class WallpaperManagerCall {
	private static Object mInstance = null;
	private static Class mClass = null;
	private static Method mSetBitmap = null;

	//looks up the WallpaperManager instance; returns false if it is not available
	public static boolean getInstance(Context context) {
		boolean result = true;
		try {
			mClass = Class.forName("android.app.WallpaperManager");
			
			if (mClass != null) {
				Method getInstance = mClass.getDeclaredMethod("getInstance", Context.class);
				// getInstance is static, so the receiver passed to invoke is ignored.
				mInstance = getInstance.invoke(mClass, context);
			}
			else 
				result = false;
			
		}
		catch(Exception ex) {
			result = false;
		}
		return result;
	}
	
	public static int getDesiredMinimumHeight() throws IllegalStateException {
		// Stays -1 when the lookup or the call fails.
		int result = -1;
		
		if (mInstance == null || mClass == null)
			throw new IllegalStateException("mInstance is null, please call getInstance() first.");

		try {
			Method getDesiredMinimumHeight = mClass.getDeclaredMethod("getDesiredMinimumHeight");
			// The Integer result is unboxed into the int.
			result = (Integer)(getDesiredMinimumHeight.invoke(mInstance));
		}
		catch(Exception ex) { }
		return result;
	}
	
	public static boolean setBitmap(Bitmap bmp) throws IllegalStateException {
		boolean result = true;
		
		if (mInstance == null || mClass == null)
			throw new IllegalStateException("mInstance is null, please call getInstance() first.");

		try {
			Method setBitmapMethod = mClass.getDeclaredMethod("setBitmap", Bitmap.class);
			// An exception thrown by the wallpaper manager itself arrives wrapped and also makes
			// the result false.
			setBitmapMethod.invoke(mInstance, bmp);
		}
		catch(Exception ex) {
			result = false;
		}
		return result;
	}
}
