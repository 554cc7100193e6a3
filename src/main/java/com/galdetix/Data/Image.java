/*
 * Represents one size variant of a picture, identified by a size label and a URL, that is mapped
 * to a local file and loaded as a Bitmap at a requested pixel size. getBitmap tries three sources
 * in turn: the bitmap kept behind a SoftReference, a generated JPEG cache file named from an MD5
 * of the source path, size and crop flag, and finally the source file. The source file is decoded
 * with subsampling, then rotated by its EXIF orientation and scaled. A result scaled to a specific
 * size is written to that cache file by BitmapCachingRunnable on a shared static executor.
 * makeLocalPath or setLocalPath must set filename before any file access.
 */
package com.galdetix.Data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.galdetix.Loaders.PriorityExecutor;
import com.galdetix.Utils.Crypto;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.GraphicsHelper;
import com.galdetix.Utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Image implements Serializable {

    public static final int ORIGINAL_SIZE = -1;

	private static final long serialVersionUID = -6288807891101984201L;
	private static transient ExecutorService mCachingService = new PriorityExecutor(1,10);
	/**
	 * Pixel budget for ORIGINAL_SIZE loads: 800 × 480 = 384,000 pixels, multiplied in getBitmap by
	 * Preferences.getBmpFactorSetting().
	 */
	private static transient int MAX_BMP_SURFACE = 800*480; 
	private String size;
	private String url;
    private int orientation = 1;
	/**
	 * Soft, so the bitmap can be reclaimed under memory pressure. The field itself may also be
	 * null after clearMemoryBitmap or deserialization, and isLoaded checks both cases.
	 */
	private transient SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(null);
	private transient File file = null;
	private String filename;

	public Image() {
		
	}
	
	public Image(String size, String url) {
		this.size = size;
		this.url = url;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getUrl() {
		return url;
	}

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

	public void setSize(String size) {
		this.size = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Passing the same instance does nothing; a different bitmap first recycles the current one,
	 * so nothing else should still draw the old bitmap.
	 */
	public void setBitmap(Bitmap b) {
		if (bitmap == null || bitmap.get() != b) {
			clearMemoryBitmap();
			bitmap = new SoftReference<Bitmap>(b);			
		}
	}
	
	public Image makeLocalPath(String gallery) {
		filename = size + "/" + FileHelper.sanitizeFilename(gallery + ".cache");
		return this;
	}
	
	public Image setLocalPath(String path) {
		filename = path;
		return this;
	}

	public void clearMemoryBitmap() {
		if (bitmap != null) {
			Bitmap tmp = bitmap.get();
			if (tmp != null) {
				if(!tmp.isRecycled()) {
				  tmp.recycle();
				}
				// The reference is dropped only when it still held a bitmap; an already cleared
				// SoftReference is left in place, and isLoaded treats it as not loaded.
				bitmap = null;
			}
		}
	}
	
	public File getFile() {
		if (file == null) {
			file = FileHelper.getFile(FileHelper.getImagePath(filename));
		}
		return file;
	}
	
	private boolean isLoaded() {
		return (bitmap != null && bitmap.get() != null);
	}

	private static BitmapFactory.Options getPreferredOptions() {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inTempStorage = new byte[16 * 1024];
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ops.inDither = true;
        return ops;
	}
	
	public Bitmap getFromMemory(int size, boolean crop) {
		if (isLoaded()) {
			Bitmap b = bitmap.get();
			// Without crop, the longest side must equal size exactly; with crop, the shortest side
			// must be at least size. An 800×600 bitmap matches size 800 uncropped, and cropped it
			// matches size 600 but not 700.
			if (!b.isRecycled() &&
					((!crop && Math.max(b.getWidth(),b.getHeight()) == size) ||
					(crop && Math.min(b.getWidth(), b.getHeight()) >= size)))  {
				return b;
			}
		}
		
		return null;
	}
	
	public Bitmap getFromCacheFile(int size, boolean crop) {
		Bitmap b = null;
		File cacheFile = getCacheFile(size,crop);
		if (cacheFile.exists() && cacheFile.canRead()) {
        BitmapFactory.Options ops = getPreferredOptions();
        Log.i("GaldeTix","Loading cached image in size " + size + " (cropped:" + crop + ")");
        b = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), ops);
        if (b != null) {
        	   cacheFile.setLastModified(new Date().getTime());
            bitmap = new SoftReference<Bitmap>(b);
          }
		}
        return b;
	}
	
	public Bitmap getBitmapFast(int size, boolean crop) {
		Bitmap bitmap = getFromMemory(size,crop);

		if (bitmap != null) {
			Log.i("GaldeTix","No need to reload Bitmap, using the one in memory..." + bitmap.getWidth());
		} else {
			// The in-memory bitmap did not fit the request, so it is recycled before another
			// decode, even if the cache file then misses.
			clearMemoryBitmap();
			
			bitmap = getFromCacheFile(size,crop);
			if (bitmap != null) {
				Log.i("GaldeTix","Loaded Bitmap from cache...");
			} else {
				bitmap = null;
			}
		}
		
		return bitmap;
	}
	
	private File getCacheFile(int size, boolean crop) {
		file = getFile();
		// Size 200 with crop hashes the absolute path plus "-200true", so each size and crop pair
		// of one source gets its own file under generated/. This also sets the file field.
		String filename = "generated/" + Crypto.md5(file.getAbsolutePath() + "-" + size + crop) + ".cache";
		return FileHelper.getFile(FileHelper.getImagePath(filename));
	}
	
	public Rect getOriginalBitmapRect(BitmapFactory.Options ops) {
		Rect res = null;
		// Requires file to be set already, as getFile, canLoadFromFile and getBitmap do. A missing
		// or unreadable file returns null and leaves ops untouched.
		if (file.exists() && file.canRead()) {
			if (ops == null) {
				ops = new BitmapFactory.Options();
			}
			
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
			
			// For orientations that GraphicsHelper.needDimensionSwitch reports, width and height
			// are swapped in ops itself, so getBitmap works with the upright dimensions.
			if (GraphicsHelper.needDimensionSwitch(orientation)) {
				int tmp = ops.outWidth;
				ops.outWidth = ops.outHeight;
				ops.outHeight = tmp;
			}
		
			res = new Rect(0,0,ops.outWidth,ops.outHeight);
		}
		
		return res;
	}
	
	public boolean canLoadFromFile() {
		file = getFile();
		return (file.exists() && file.canRead());
	}
	
	public Bitmap getBitmap(int size, boolean preferCropped) {
		Bitmap res = getBitmapFast(size, preferCropped);
		
		if (res == null) {
			// Setting this object on top to avoid having to do it two times in a row for getCacheFile
			file = getFile();
			try {
		        BitmapFactory.Options ops = getPreferredOptions();
		        
		        // Only the filled ops is used and the returned Rect is ignored; if the file is
		        // unreadable, the later decode fails and the catch returns null.
		        getOriginalBitmapRect(ops);
		        float ratio = (float)ops.outWidth / ops.outHeight;
		        boolean shouldCache = true;
		        
		        if (size == ORIGINAL_SIZE) {
		        	shouldCache = false;
		        	
		        	int maxBmpLimit = MAX_BMP_SURFACE * Preferences.getBmpFactorSetting();
		        	
		        	if (ops.outWidth * ops.outHeight > maxBmpLimit) {
		        		// Original-size results are never cached. With factor 1, a 4000×3000
		        		// picture (ratio 1.333) exceeds 384,000 pixels, so size becomes
		        		// sqrt(384,000 × 1.333) ≈ 715. The fit branch then gives 715×536 = 383,240
		        		// pixels, just under the budget.
		        		size = (int) Math.sqrt(Math.max(maxBmpLimit * ratio,maxBmpLimit / ratio));
		        	}
		        }
		        
		        // size is still -1 here only for an original-size request whose picture already
		        // fits the budget; that case takes the unscaled branch below.
		        if (size > 0) {
		        	int destWidth = -1, destHeight = -1;
		        	// We first compute the target dimensions depending on whether
		        	// the picture is to be cropped or fitted
		        	
		        	if (preferCropped) {
		        		// Cropping scales the shorter side to size: ratio 1.5 with size 200 gives
		        		// 300×200.
		        		if (ratio < 1) {
		        			destWidth = size;
		        		} else {
		        			destWidth = Math.round(size*ratio);
		        		}
		        		
		        		if (ratio < 1) {
		        			destHeight = Math.round(size/ratio);
		        		} else {
		        			destHeight = size;
		        		}
		        	} else {
		        		// Fitting scales the longer side to size: ratio 1.5 with size 200 gives
		        		// 200×133 (200 / 1.5 = 133.3, rounded).
		        		if (ratio > 1) {
		        			destWidth = size;
		        		} else {
		        			destWidth = Math.round(size*ratio);
		        		}
		        		
		        		if (ratio > 1) {
		        			destHeight = Math.round(size/ratio);
		        		} else {
		        			destHeight = size;
		        		}
		        	}
		        	
		        	// We always load from the original file, subsampled to approach the target size

					ratio = ((float)ops.outWidth) / destWidth;
					ops.inSampleSize = GraphicsHelper.getBestSampleSize(ratio);
					ops.inJustDecodeBounds = false;
					Log.i("GaldeTix","Loading bitmap in " + destWidth + "x" + destHeight + " with sampling factor of " + ops.inSampleSize + " (original size was " + ops.outWidth + "x" + ops.outHeight + ")");
					res = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
					
					// Now we want to resize to make sure it fits
					ratio = destWidth / (float)res.getWidth();
					
					// The decoded bitmap is not yet rotated, and when the orientation swaps
					// dimensions, its height becomes the final width, so the scale is taken
					// against the height.
					if (GraphicsHelper.needDimensionSwitch(orientation)) {
						ratio = destWidth / (float)res.getHeight();
					}
					
					if (ratio > 1) {
						Log.w("GaldeTix","Upscaling picture with ratio " + ratio + "...");
					}
					
					Bitmap resBis = Bitmap.createBitmap(res, 0, 0, res.getWidth(), res.getHeight(), GraphicsHelper.getMatrix(orientation,ratio,res.getWidth(),res.getHeight()), true);
					
					// createBitmap can return the source itself, so the source is recycled only
					// when a new bitmap was made.
					if (resBis != res && res != null && !res.isRecycled()) {
						res.recycle();
					}
					
					res = resBis;
					
					// If a specific size was requested we cache it locally for quicker subsequent loadings
		        	if (shouldCache) {
		        		try {
		        			// The key uses the requested size and crop flag, matching the lookup
		        			// that getFromCacheFile performs for the same arguments.
		        			mCachingService.execute(new BitmapCachingRunnable(getCacheFile(size,preferCropped),res));
		        		} catch(RejectedExecutionException ree) {
							// We just don't do the caching in case of problems
		        		}
		        	}
		        } else {
		        	ops.inJustDecodeBounds = false;
		        	// RGB_565 uses half the memory per pixel of ARGB_8888 for this unlimited
		        	// decode.
		        	ops.inPreferredConfig = Bitmap.Config.RGB_565;
		        	Log.w("GaldeTix","Original size requested, loading with no limit !");
		        	res = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
		        	// Turned as the EXIF orientation says; the upright case returns the same bitmap.
		        	res = Bitmap.createBitmap(res, 0, 0, res.getWidth(), res.getHeight(), GraphicsHelper.getMatrix(orientation,1,res.getWidth(),res.getHeight()), true);
		        }
		        
		        bitmap = new SoftReference<Bitmap>(res);
		      } catch (Exception e) {
		    	Log.w("GaldeTix","Could not load bitmap with filename " + file.getAbsolutePath());
				e.printStackTrace();
				return null;
			  } finally {
		        // Source files named by makeLocalPath end in .cache, and their modification time
		        // is refreshed on every full load attempt, whether it failed or not.
		        if (file.getName().endsWith(".cache")) {
		        	file.setLastModified(new Date().getTime());
		        }
			  }
		}
		
		return res;
	}
	
	public static Image fromPicasaFeed(XmlPullParser xpp, String size) throws XmlPullParserException, IOException {
		Image image = new Image();
		
		// Attributes are read last to first, so when several are named URL in any letter case, the
		// lowest-index one wins.
		int max = xpp.getAttributeCount() - 1;
		for(int a=max; a >= 0; a--) {
			String name = xpp.getAttributeName(a).toUpperCase();
			String value = xpp.getAttributeValue(a);
			if (name.equals("URL")) {
				image.url = value;
			}
		}
		image.size = size;

		xpp.next();
		
		return image;
	}
	
	class BitmapCachingRunnable implements Runnable, Comparable<BitmapCachingRunnable> {

		private File cacheFile;
		/**
		 * Soft, so a bitmap reclaimed before the task runs is simply not written.
		 */
		private SoftReference<Bitmap> bitmap;
		
		public BitmapCachingRunnable(File cacheFile, Bitmap bitmap) {
			this.cacheFile = cacheFile;
			this.bitmap = new SoftReference<Bitmap>(bitmap);
		}
		
		@Override
		public void run() {
	        try {
	        	Bitmap tmp = bitmap.get();
	        	if (tmp != null && !tmp.isRecycled()) {
		        	FileOutputStream fos = FileHelper.getOutputStream(cacheFile.getAbsolutePath());
		        	boolean result;
		        	try {
		        		// JPEG at quality 90. The stream is closed even when compress throws, and
		        		// a false result deletes the file.
		        		result = tmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		        	} finally {
		        		fos.close();
		        	}
		        	if (result == false) {
		        		cacheFile.delete();
		        	}
		        	// We let the garbage collector clean it up
	        	}
			  } catch (Exception e) {
				Log.w("BitmapCachingRunnable","Could not write cached version of the Bitmap :");
				e.printStackTrace();
			}
		}

		@Override
		public int compareTo(BitmapCachingRunnable another) {
			// Returns 0 for the same task or one that targets the same cache file, and 1 for every
			// other pair.
			if (this == another) {
				return 0;
			} else if (cacheFile.equals(another.cacheFile)) {
				return 0;
			} else {
				return 1;
			}
		}
	}
}
