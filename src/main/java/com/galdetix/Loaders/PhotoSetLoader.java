/*
 * Chooses a provider-specific photo-set loader and caches its result on disk through Java
 * serialization. The cache file holds the inherited updated Date followed by the photo list.
 * loadFromCache reads them back in that same order and writeToCache writes them, and each returns
 * false on any exception.
 */
package com.galdetix.Loaders;

import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.Facebook.FacebookPhotoSetLoader;
import com.galdetix.Loaders.Flickr.FlickrPhotoSetLoader;
import com.galdetix.Loaders.Local.LocalPhotoSetLoader;
import com.galdetix.Loaders.Photobucket.PhotobucketPhotoSetLoader;
import com.galdetix.Loaders.Picasa.PicasaPhotoSetLoader;
import com.galdetix.Loaders.Smugmug.SmugmugPhotoSetLoader;
import com.galdetix.Utils.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class PhotoSetLoader extends FeedLoader {	
	
	protected List<Photo> photos = new ArrayList<Photo>();	
	public List<Photo> getPhotoList() {
		return photos;
	}	
	
	protected PhotoSetLoader(FileTask parentFileTask, String serFilename, boolean reload) {
		super(parentFileTask,serFilename,reload);		
	}	
	
	/**
	 * Returns null for a provider not listed here, so callers must check the result.
	 */
	public static PhotoSetLoader getPhotoSetLoader(Provider provider, FileTask parentFileTask, String serFilename, boolean reload) {
		return 	provider == Provider.PICASA 	? new PicasaPhotoSetLoader		(parentFileTask,serFilename,reload) :
				provider == Provider.SMUGMUG 	? new SmugmugPhotoSetLoader 	(parentFileTask,serFilename,reload) :
				provider == Provider.FLICKR 	? new FlickrPhotoSetLoader  	(parentFileTask,serFilename,reload) :
				provider == Provider.FACEBOOK 	? new FacebookPhotoSetLoader 	(parentFileTask,serFilename,reload) :
				provider == Provider.LOCAL 		? new LocalPhotoSetLoader 		(parentFileTask,serFilename,true) :
				provider == Provider.PHOTOBUCKET ? new PhotobucketPhotoSetLoader 		(parentFileTask,serFilename,reload) :
												   null ;
	}

	@Override
	protected boolean loadFromCache() {
		boolean res = false;
		BufferedInputStream buf = null;
		try {
			buf = new BufferedInputStream(FileHelper.getInputStream(serFilename), 8192);	        
	        ObjectInputStream ois = new ObjectInputStream (buf);                                                
	        // The read order must match the write order in writeToCache. If the second read fails,
	        // updated has already been replaced while photos keeps its old list.
	        updated		= (Date) 		ois.readObject();                     
	        photos      = (List<Photo>) ois.readObject();
	        ois.close();
	        res = true;
		} catch (Exception e) {} finally {
			// A read that throws leaves the file open otherwise.
			try { if (buf != null) buf.close(); } catch (Exception e) {}
		}
		// False covers a missing file, a stream error, or a class mismatch, because every
		// exception is swallowed.
		return res;
	}	
	
	public boolean writeToCache() {
		boolean res = false;
		BufferedOutputStream buf = null;
		try {
			buf = new BufferedOutputStream(FileHelper.getOutputStream(serFilename), 8192);             
			ObjectOutputStream oos = new ObjectOutputStream(buf);			
			// This object order is the cache format; changing it makes existing cache files fail
			// to load.
			oos.writeObject(updated);
			oos.writeObject(photos);
	        oos.close();
	        res = true;
		} catch (Exception e) {} finally {
			// A write that throws leaves the file open otherwise.
			try { if (buf != null) buf.close(); } catch (Exception e) {}
		}
		return res;
	}		
	

	
}
