/*
 * Live wallpaper that shows the favorite photos one after another, fading between them and panning
 * with the home-screen offset. Each PhotoEngine runs two self-rescheduling loops on the service's
 * handlers. loadPhoto decodes the next favorite into mPendingBitmap and reposts itself after the
 * configured delay. drawPhoto renders frames every 40 ms while a fade is in progress. The loops
 * meet through mPendingBitmap, mCurrentBitmap and mAlpha: drawPhoto fades out, swaps the pending
 * bitmap in at alpha 0, then fades back in.
 */
package com.galdetix.Services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.GraphicsHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FavoritesWallpaper extends WallpaperService {
	
    /**
     * Both handlers post to the thread that built the service, and all engines share them.
     * removeCallbacks clears only the given engine's own Runnable instance.
     */
    private final Handler mHandlerDraw = new Handler();
    private final Handler mHandlerLoad = new Handler();

    @Override
    public Engine onCreateEngine() {
        return new PhotoEngine(getApplicationContext());
    }
    
    class PhotoEngine extends Engine {
        private final Runnable mDrawPhoto = new Runnable() {
            @Override
            public void run() {
                drawPhoto();
            }
        };

        private final Runnable mLoadPhoto = new Runnable() {
            @Override
            public void run() {
                loadPhoto();
            }
        };

        /**
         * mCurrentBitmap is the bitmap being drawn. mPendingBitmap holds the next decoded photo
         * until the fade-out reaches alpha 0; then drawPhoto recycles the old bitmap and moves the
         * pending one in.
         */
        private Bitmap mCurrentBitmap;
        private Bitmap mPendingBitmap;
        private Paint mPhotoPaint;
        private float mOffset;
        private float mCenterX;
        private float mCenterY;
        private int mWidth;
        private int mHeight;
        /**
         * Paint alpha for the photo. 255 is fully shown, and any value below 255 keeps drawPhoto
         * reposting itself.
         */
        private int mAlpha = 255;
        /**
         * The delay last used to schedule loadPhoto. It is compared with the current setting on
         * becoming visible, to detect a change.
         */
        private int mDelay = 0;
        private boolean mVisible;
        private Context mContext = null;
        /**
         * Position of the next photo to load in the favorites list; it wraps to 0 once it passes
         * the end.
         */
        private int mIndexPhoto = 0;
        /**
         * Time of the last ACTION_DOWN in milliseconds. It is reset to 0 after a double tap, so a
         * third tap cannot pair with the second.
         */
        private long lastdown = 0;

        PhotoEngine(Context ctx) {
        	super();
        	
        	mIndexPhoto = 0;
        	
        	mPhotoPaint = new Paint();
            mPhotoPaint.setAntiAlias(true);
			mPhotoPaint.setTextAlign(Paint.Align.CENTER);
			mPhotoPaint.setColor(Color.GRAY);
        	
            mContext = ctx.getApplicationContext();
            
            setTouchEventsEnabled(true);
            // The surface size is still 0 here, so this call loads nothing. It only starts the
            // periodic load loop and posts a first draw.
            loadPhoto();
        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            FavoritesWallpaper.this.mHandlerDraw.removeCallbacks(mDrawPhoto);
            FavoritesWallpaper.this.mHandlerLoad.removeCallbacks(mLoadPhoto);
            mCurrentBitmap = null;
            mPendingBitmap = null;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                // With no photo shown yet, loading starts at once. If the delay setting changed
                // while hidden, the pending load is rescheduled with the new delay; otherwise the
                // surface is simply redrawn.
                if (mCurrentBitmap == null) {
                	loadPhoto();
                } else if (Preferences.getLiveWallpaperDelaySetting() != mDelay) {
                	FavoritesWallpaper.this.mHandlerLoad.removeCallbacks(mLoadPhoto);
        			FavoritesWallpaper.this.mHandlerLoad.postDelayed(mLoadPhoto, Preferences.getLiveWallpaperDelaySetting());
                } else {
                	drawPhoto();
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // drawPhoto(Canvas) uses mCenterX * 2 as the surface width.
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            mWidth = width;
            mHeight = height;
        	drawPhoto();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            drawPhoto();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            FavoritesWallpaper.this.mHandlerDraw.removeCallbacks(mDrawPhoto);
            FavoritesWallpaper.this.mHandlerLoad.removeCallbacks(mLoadPhoto);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
        	// Only the horizontal offset is kept: 0 at the leftmost home page, 1 at the rightmost.
        	mOffset = xOffset;
            drawPhoto();
        }
        
        @Override
        public void onTouchEvent(MotionEvent event) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		long now = new Date().getTime();
        		// Two downs less than 300 ms apart skip ahead to the next favorite. Setting
        		// lastdown to 0 makes the next tap start a new pair.
        		if ((now - lastdown) < 300) {
        			loadPhoto();
        			lastdown = 0;
        		} else {
        			lastdown = new Date().getTime();
        		}
        	}
        	super.onTouchEvent(event);
        }

        public void loadPhoto() {
            Helper.loadPreferences(mContext, false);
            // Nothing loads until the surface has a size and preferences are loaded. The
            // reschedule below still runs, so the loop keeps polling.
            if (mWidth > 0 && mHeight > 0 && Preferences.Loaded) {
                //
                // If we have more than one photo, we'll load a new photo,
                // otherwise we continue with the current photo
                //
            	
            	List<Photo> photos = Preferences.getFavoritePhotos();
            	// A single favorite is decoded once and then kept; with several, each call moves
            	// to the next. Example: with three favorites, mIndexPhoto 3 wraps to 0, loads
            	// photo 0 and leaves the index at 1.
            	if (photos.size() > 1 || (photos.size() == 1 && mCurrentBitmap == null)) {
            		if (mIndexPhoto >= photos.size()) {
            			mIndexPhoto = 0;
            		}
            		
            		Photo photo = photos.get(mIndexPhoto);
            		mIndexPhoto++;
            		
            		// While hidden the index still advances, so photos are passed over rather than
            		// decoded.
            		if (mVisible && photo != null) {
            			Bitmap bmp;
            			
            			File file = photo.getImageLarge().getFile();
            			// A missing large image starts a high-priority download, and the index
            			// steps back. The same photo is then tried again at the next scheduled
            			// load.
            			if (!file.exists()) {
            				Helper.downloadImage(photo.getImageLarge().getUrl(), file.getAbsolutePath(), 0, null, null, FileTask.Priority.HIGH);
            				mIndexPhoto--;
                    		if (mIndexPhoto < 0) {
                    			mIndexPhoto = 0;
                    		}
            			} else {
	            			bmp = photo.getImageLarge().getBitmap(-1, false);
	                		
	                		if (bmp != null) {
	                			try {
		            				// Scales to the surface height and keeps the aspect ratio.
		            				// Example: a 1200x800 photo on a 1920-pixel-high surface gives
		            				// ratio 1.5 and a 2880x1920 bitmap, wide enough to pan.
		            				float ratio = (float) bmp.getWidth() / bmp.getHeight();
		    						
		    						int h = mHeight;
		    						int w = Math.round(h * ratio);
		    						
		    						bmp = GraphicsHelper.prepareBitmap(
		    								bmp, 
		    								w, h, 
		    								true, false);
		    						
		        					// A pending photo not yet swapped in is recycled and replaced.
		        					// Alpha resets to 255, so the fade-out starts over.
		        					if (mPendingBitmap != null) {
		        						mPendingBitmap.recycle();
		        					}
		        					
		        					mAlpha = 255;
		        					mPendingBitmap = bmp;
	                			} catch (Exception e) {
	                				// Just ignore
	                			}
	                		}
            			}
            		}
            	}
            }
            
            // The load reschedules itself every time, even when nothing was loaded, and posts one
            // draw to start the fade.
            mDelay = Preferences.getLiveWallpaperDelaySetting();
            FavoritesWallpaper.this.mHandlerLoad.removeCallbacks(mLoadPhoto);
			FavoritesWallpaper.this.mHandlerLoad.postDelayed(mLoadPhoto, mDelay);
			
			FavoritesWallpaper.this.mHandlerDraw.post(mDrawPhoto);
        }

        void drawPhoto() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    // Mini fade in
                    if (mPendingBitmap != null) {
                    	// Each frame moves alpha by 25. From 255 it takes 11 frames to reach 0
                    	// (..., 5, 0); after the swap below it takes 11 frames to climb back (...,
                    	// 250, 255).
                    	mAlpha = Math.max(0, mAlpha - 25);
                    	mPhotoPaint.setAlpha(mAlpha);
                    } else if (mAlpha < 255) {
                    	mAlpha = Math.min(255, mAlpha + 25);
                    	mPhotoPaint.setAlpha(mAlpha);
                    }

                    drawPhoto(c);

                    // The swap comes only after a frame drawn at alpha 0, so the change of photo
                    // happens at full transparency.
                    if (mPendingBitmap != null && mAlpha == 0) {
	                    if (mCurrentBitmap != null) {
                            mCurrentBitmap.recycle();
                        }
                        mCurrentBitmap = mPendingBitmap;
                        mPendingBitmap = null;
                    }
                }
            } finally {
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
            
            FavoritesWallpaper.this.mHandlerDraw.removeCallbacks(mDrawPhoto);
            // Frames repeat every 40 ms only while visible and mid-fade. At alpha 255 the loop
            // stops until loadPhoto or a callback draws again.
            if (mVisible && mAlpha < 255) {
                FavoritesWallpaper.this.mHandlerDraw.postDelayed(mDrawPhoto, (mAlpha < 255) ? 40 : 1000);
            }
        }
        
        void drawPhoto(Canvas c) {
        	c.drawColor(Color.BLACK);
            c.save();
        	if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
            	if (!isPreview()) {
        			//
                    // Wallpaper offset moves the image to the opposite
                    //  direction as opposed to the Launcher "pages"
                    //
            		float offset = mCenterX * 2 * (1 - mOffset);
                    if (offset > mCurrentBitmap.getWidth() / 2.0f) {
                    	offset = mCurrentBitmap.getWidth() / 2.0f;
                    } else if (offset < -mCurrentBitmap.getWidth() / 2.0f + mCenterX * 2) {
                    	offset = -mCurrentBitmap.getWidth() / 2.0f + mCenterX * 2;
                    }
                    c.translate(offset, mCenterY);
            	} else {
            		// Previews are centered, with no panning.
            		c.translate(mCenterX, mCenterY);
            	}
            	
            	RectF rectPhoto =  new RectF(-mCurrentBitmap.getWidth() / 2.0f, 
        				-mCurrentBitmap.getHeight() / 2.0f,
        				mCurrentBitmap.getWidth() / 2.0f,
        				mCurrentBitmap.getHeight() / 2.0f);
            	
            	c.drawBitmap(mCurrentBitmap, rectPhoto.left, rectPhoto.top, mPhotoPaint);
        	} else {
        		// Shown when no bitmap is current. The text uses mPhotoPaint, so it follows
        		// whatever alpha the fade has set.
        		c.drawText("Could not load any photo from", mCenterX, mCenterY - 35, mPhotoPaint);
        		c.drawText("your Favorites folder in GaldeTix!", mCenterX, mCenterY - 20, mPhotoPaint);
        		c.drawText("Please launch GaldeTix", mCenterX, mCenterY + 10, mPhotoPaint);
        		c.drawText("and favorite a few photos,", mCenterX, mCenterY + 25, mPhotoPaint);
        		c.drawText("or double tap the background.", mCenterX, mCenterY + 40, mPhotoPaint);
        	}
            
            c.restore();
        }
    }
}
