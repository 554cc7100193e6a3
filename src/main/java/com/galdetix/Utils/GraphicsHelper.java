package com.galdetix.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.galdetix.Data.Image;
import com.galdetix.Widgets.WallpaperManagerCall;

import java.io.IOException;

public class GraphicsHelper {
	
	private static float density = -1;
	private static int maxScreenSize = -1;
	private static int screenSurface = -1;

	/**
	 * Rotates a landscape bitmap into a portrait target (90) or a portrait bitmap into a landscape
	 * target (-90) when allowed. It then scales to fit the target or by screen density. The input
	 * bitmap is recycled whenever a new one is produced.
	 */
	public static Bitmap prepareBitmap(Bitmap bmp, int W, int H, boolean fit, boolean allowRotation) {
		// Get ratios and screen density
		float rB = (float) bmp.getWidth() / bmp.getHeight();
		float rV = (float) W / H;
		float ratio = Resources.getSystem().getDisplayMetrics().density;
		// Rotate and scale bitmap
		Matrix matrix = new Matrix();
		float rW, rH;
		if (allowRotation && rV < 1 && rB > 1) {
			matrix.postRotate(90);
			// Rotation swaps the axes, so the target width is measured against the bitmap height.
			rW = (float) W / bmp.getHeight();
			rH = (float) H / bmp.getWidth();
		} else if (allowRotation && rV > 1 && rB < 1) {
			matrix.postRotate(-90);
			rW = (float) W / bmp.getHeight();
			rH = (float) H / bmp.getWidth();
		} else {
			rW = (float) W / bmp.getWidth();
			rH = (float) H / bmp.getHeight();
		}
		if (fit) { // Fit inside view, or
			// The smaller ratio keeps the whole image inside the target. For example, a 480x800
			// target and a 1000x500 bitmap without rotation give rW 0.48 and rH 1.6, so the result
			// is 480x240.
			float r = Math.min(rW, rH);
			matrix.postScale(r, r);
		} else {
			// Simple resize by screen density
			matrix.postScale(ratio, ratio);
		}
		return transformBitmap(bmp, matrix, true);
	}

	public static Bitmap prepareBitmap(Bitmap bmp, View v, boolean fit, boolean allowRotation) {
		int W = v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
		int H = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
		return prepareBitmap(bmp, W, H, fit, allowRotation);
	}
	
	/** exif orientation to: do we have to permute w and h */
	public static boolean needDimensionSwitch(int orientation){
		// Relies on TRANSPOSE, ROTATE_90, TRANSVERSE and ROTATE_270 being the highest orientation
		// values (5 to 8). These are exactly the ones that swap width and height.
		return orientation >= ExifInterface.ORIENTATION_TRANSPOSE;
	}
	
    /** 
     * Prepare the transform matrix used to properly display the picture according to the exif orientation.
     * @param orientation
     * @param ratio requested zoom
     * @param w original image width
     * @param h original image height
     */
    public static Matrix getMatrix(int orientation, float ratio, int w, int h){
    	

	    Matrix m = new Matrix();

    	// Moves the image centre to the origin so that rotation and flip pivot on it. The
    	// translate back comes after both.
    	m.preTranslate(-w/2f, -h/2f);

	    // Rotation
	    if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL){
	    	m.postRotate(180);
	    }
	    if (orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90){
	    	m.postRotate(90);
	    }
	    if (orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270){
	    	m.postRotate(-90);
	    } 
	    
	    // Flip (do not combine with previous section)
	    if (   orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation == ExifInterface.ORIENTATION_TRANSPOSE 
	    	|| orientation == ExifInterface.ORIENTATION_TRANSVERSE      || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL){
	    	// The mirror comes after the rotation. TRANSPOSE is therefore 90 plus a mirror,
	    	// TRANSVERSE is -90 plus a mirror, and FLIP_VERTICAL is 180 plus a horizontal mirror.
	    	m.postScale(-1,1);
	    }
	    
    	// A quarter turn swaps the sides, so the centre moves back by the swapped halves.
    	m.postTranslate((needDimensionSwitch(orientation) ? h : w)/2f, (needDimensionSwitch(orientation) ? w : h)/2f);
	    
	    // Zoom ratio
		m.postScale(ratio, ratio);
    	
	    return m;
    }
	
	/** Convert DI pixels to real screen pixels, according to device density*/
	public static int getDISize(int diSize){
       try{
		// Density is read once and cached. A negative value means it has not been read yet. On any
		// exception the input is returned unscaled.
		if (density < 0)
			density = Resources.getSystem().getDisplayMetrics().density;
		
		return Math.round(diSize * density);
       }catch(Exception ex){
    	   return diSize;
       }
	}
	
	/** Get the max size of the screen */
	public static int getMaxScreenSize(Context context){
		try{
			// Cached after the first successful read. A null context before that, or a failure,
			// returns the current value, which may be -1.
			if(maxScreenSize < 0 && context != null){
				Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				maxScreenSize = Math.max(display.getWidth(), display.getHeight());
				Log.i("GaldeTix", "The max size of the screen has ben set to " + maxScreenSize + "px");
				return maxScreenSize;
			}
			else
				return maxScreenSize;
		}
		catch(Exception ex){
			return maxScreenSize;
		}
	}
	
	public static boolean setWallpaper(Image image, Context context){
		
		try {
			
			Rect sz = image.getOriginalBitmapRect(null);
			
			if(WallpaperManagerCall.getInstance(context)){
				int minDim = WallpaperManagerCall.getDesiredMinimumHeight();	// getWallpaperDesiredMinimumHeight
				// Portrait images request minDim. Landscape images request minDim scaled by their
				// aspect, e.g. minDim 800 with a 1600x1000 image gives 1280.
				int size = Math.round(sz.width() < sz.height() ? minDim : (float) minDim * sz.width() / sz.height());
				Bitmap image_resized = image.getBitmap(size, false);
				WallpaperManagerCall.setBitmap(image_resized);	// setWallpaper
			}
			else{
				int minDim = getMaxScreenSize(context);
				int size = Math.round(sz.width() < sz.height() ? minDim : (float) minDim * sz.width() / sz.height());
				Bitmap image_resized = image.getBitmap(size, false);
				context.setWallpaper(image_resized);	// setWallpaper
			}
			
			return true;
			
		} catch (IOException e) {

			// Only IOException gives false; other exceptions propagate to the caller.
			return false;

		}
		
	}
	
	/** Get the surface of the screen in pixels */
	public static int getScreenSurface(Context context){
		try{
			// Cached like maxScreenSize. It stays -1 until a non-null context succeeds.
			if(screenSurface < 0 && context != null){
				Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				screenSurface = display.getWidth() * display.getHeight();
				Log.i("GaldeTix", "The surface of the screen has ben set to " + screenSurface + "spx");
				return screenSurface;
			}
			else
				return screenSurface;
		}
		catch(Exception ex){
			return screenSurface;
		}
	}	

	
	/** Copy a bitmap by applying a transform matrix to it. this method is linked to the prepareBitmap method that uses the Matrix class. */
	public static Bitmap transformBitmap(Bitmap bmp, Matrix matrix, boolean retry){
		Bitmap res = null;
		try {
			// createBitmap can hand back the source itself, so the source is recycled only when a
			// new bitmap exists. After one OutOfMemoryError it retries once. If that also fails,
			// the original, untransformed bitmap is returned.
			res = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			if (res != bmp)
				bmp.recycle();
		} catch (OutOfMemoryError ex) {
			res = retry ? transformBitmap(bmp, matrix, false) : bmp;
		}
		return res;
	}

	
	/**
	 * Returns null when the view has no size yet. An unknown mode gives an empty Rect. With a null
	 * bitmapRect, FIT and CROP fill the padded area, and ORIGINAL covers the whole view.
	 */
	public static Rect makeRectangle(Rect bitmapRect, View v, ScaleModes mode, Rect padding){
		
		Rect rect = null;
		
		if (v.getWidth() != 0 && v.getHeight() != 0) {
			
			// Init values
				float w = v.getWidth(),
					  h = v.getHeight(),
					  pl = v.getPaddingLeft(), pt = v.getPaddingTop(),
					  pr = v.getPaddingRight(), pb = v.getPaddingBottom(),
					  wp, hp, ri, wi, hi;
			
			// Add padding given
				if(padding != null){
					pl += padding.left;
					pt += padding.top;
					pr += padding.right;
					pb += padding.bottom;
				}
				
				wp = w - pl - pr;
				hp = h - pt - pb;
				
				float rv = wp / hp, ratio = wp / hp;
				
				wi = w;
				hi = h;
					
			rect = new Rect();
			
			if(bitmapRect != null){
				wi = bitmapRect.width();
				hi = bitmapRect.height();
				ratio = wi / hi;
			}
			
			// Fit
			if (mode == ScaleModes.FIT)
				if (ratio > rv) {
					new RectF(pl, pt + (hp - wp / ratio) / 2,
							pl + wp, pt + (hp + wp / ratio) / 2)
							.round(rect);
				} else {
					new RectF(pl + (wp - hp * ratio) / 2, pt,
							pl + (wp + hp * ratio) / 2, pt + hp)
							.round(rect);
				}
			// Crop
			else if (mode == ScaleModes.CROP)
				if (ratio < rv) {
					new RectF(pl, pt + (hp - wp / ratio) / 2,
							pl + wp, pt + (hp + wp / ratio) / 2)
							.round(rect);
				} else {
					new RectF(pl + (wp - hp * ratio) / 2, pt,
							pl + (wp + hp * ratio) / 2, pt + hp)
							.round(rect);
				}
			// Original
			else if (mode == ScaleModes.ORIGINAL){
				// Centres the image at its own size in the whole view, ignoring padding.
				new RectF(
						(w - wi) / 2, (h - hi) / 2,
						(w + wi) / 2, (h + hi) / 2)
								.round(rect);
			}
		}
		
		return rect;
		
	}
	
	/* Compute best sample size */
	public static int getBestSampleSize(double sampleSize)
	{
		// Floors the value and rounds anything above 8 down to a power of two. Values below 1
		// become 1. For example, 6.7 gives 6 and 13.2 gives 8.
		int k = (int) Math.floor(sampleSize);
		
		if (k > 8) {
			k = Integer.highestOneBit((int) Math.floor(sampleSize));
		}
		
		if (k == 0)
			k = 1;
		
		return k;
	}
	
	public enum ScaleModes{
		ORIGINAL,
		FIT,
		CROP;
	}
	

	
	/** Computes the distribution of values of a bitmap (R, G, B and luminance histograms) */
	public static float[][] getContrastArray(Bitmap bmp){
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// With ratio 8 and rounding, channel values fall into buckets 0 to 32, hence 33 entries.
		// For example, 255/8 = 31.875 rounds to 32.
		final int size = 5;
		final float ratio = 256>>size;
		float[][] map = new float[4][(1<<size)+1];
		int[] buffer = new int[w * h];

		/* Handle rectangle images */
			int step = Math.round(Math.max(1f, (w > h ? w : h) / 200f));
		
		bmp.getPixels(buffer, 0, w, 0, 0, w, h);
		for(int i = 0; i < buffer.length; i += step){
				// Extract each color component
				final int color = buffer[i];
				final int R = Color.red(color);
				final int G = Color.green(color);
				final int B = Color.blue(color);
				// Weights are 3/8 red, 4/8 green and 1/8 blue. The addition binds before the
				// shift, so the maximum stays 255.
				final int Y = 	R + R + R + B +
								G + G + G + G >> 3;
				map[0][Math.round(R/ratio)]++;
				map[1][Math.round(G/ratio)]++;
				map[2][Math.round(B/ratio)]++;
				map[3][Math.round(Y/ratio)]++;
		}

		/* Blur using a low pass filter */
			map[0] = lowPass(map[0]);
			map[1] = lowPass(map[1]);
			map[2] = lowPass(map[2]);
			map[3] = lowPass(map[3]);
			
		return map;
	}
	

	public static float[] lowPass(float in[]){
		final float ratio = .5f;
		float out[] = new float[in.length];
		for(int i=0; i<in.length-1; i++){
			// Averages each bucket with the next one. The last bucket is left at 0.
			out[i] = ratio*in[i] + ratio*in[i+1];
		}
		return out;
	}
	
	
	public static Rect getViewRect(View view){
		return new Rect(0, 0, view.getWidth(), view.getHeight());
	}
	
	public static Rect getBitmapRect(Bitmap bmp){
		return bmp == null ? null : new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
	}
	
	/**  Smallen a rectangle with the size of an other rectangle */
	public static void contractRect(Rect rect, Rect paddingRect){
		// Changes rect in place with no clamping, so a large padding can invert it.
		rect.left += paddingRect.left;
		rect.top += paddingRect.top;
		rect.right -= paddingRect.right;
		rect.bottom -= paddingRect.bottom;
	}
	
	/**  Resize a rectangle with the size of an other rectangle */
	public static void expandRect(Rect rect, Rect paddingRect){
		rect.left -= paddingRect.left;
		rect.top -= paddingRect.top;
		rect.right += paddingRect.right;
		rect.bottom += paddingRect.bottom;
	}

}
