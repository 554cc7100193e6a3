/*
 * Maps each Provider to one shared implementation of a common photo-service interface and declares
 * the tasks each implementation supplies: user lookup, albums, contacts, album photos, photo EXIF
 * data and authorization. Callers get an instance through the static lookup and start tasks that
 * report progress and completion through the two Handlers. They then read a failure with
 * consumeLastError, which resets the stored status so each error is reported once.
 */
package com.galdetix.UniversalAPI;

import android.os.Handler;

import com.galdetix.Data.Credentials;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.Status;

public abstract class UniversalAPI{
	
	// === STATIC REGION === //
	
		private static PicasaAPI mPicasaAPI = new PicasaAPI();
		private static SmugmugAPI mSmugmugAPI = new SmugmugAPI();
		private static FlickrAPI mFlickrAPI = new FlickrAPI();
		private static LocalAPI mLocalAPI = new LocalAPI();
		private static FacebookAPI mFacebookAPI = new FacebookAPI();
		private static PhotobucketAPI mPhotobucketAPI = new PhotobucketAPI();
		
		public static final UniversalAPI get(Provider p){

			// A null provider, or one without a branch here, yields null, so callers must check
			// the result. A given provider gets the same instance on every call, so its state,
			// lastError included, is shared by all callers.
			return p == Provider.PICASA ? mPicasaAPI : p == Provider.SMUGMUG ? mSmugmugAPI : p == Provider.FLICKR ? mFlickrAPI : p == Provider.FACEBOOK ? mFacebookAPI : p == Provider.LOCAL ? mLocalAPI : p == Provider.PHOTOBUCKET ? mPhotobucketAPI :  null;
			
		}
	
	// === OBJECT REGION === //
		
		protected Status lastError;
		
		public UniversalAPI(){
			
			lastError = Status.RESULT_BEFORE_LOAD;
			
		}

        /* Get last error code, and clear it */
        public Status consumeLastError(){

            Status res = lastError;
            // After this reset, a second call returns RESULT_BEFORE_LOAD unless lastError is set
            // again in between.
            lastError = Status.RESULT_BEFORE_LOAD;

            return res;

        }
		
		/* Methods that need to be specifically implemented */
	
			public abstract FileTask getPhotoExifsTask      (String photoid, int position,    Handler handlerProgress, Handler handlerDone,     boolean reload);
				
			public abstract FileTask getAlbumPhotosTask     (String userid, String albumid,    Handler handlerProgress, Handler handlerDone,     boolean reload);
			
			public abstract FileTask getUserIdTask			(String username,                  Handler handlerProgress, Handler handlerDone,     boolean reload) throws FeedLoader.FeedLoaderException;
			
			public abstract FileTask getUserContactsTask	(String userId,                    Handler handlerProgress, Handler handlerDone);
			
			public abstract FileTask getUserAlbumsTask		(String userId, int what,    Handler handlerProgress, Handler handlerDone,     boolean reload);
			
			public abstract Credentials getAuthorizationTokens(Credentials credentials, Handler handlerProgress); 
			
			public abstract String getAuthorizationUrl		(Handler handlerProgress);
			
			public abstract String getUserIdFromUsername	(String username) throws FeedLoader.FeedLoaderException;

}
