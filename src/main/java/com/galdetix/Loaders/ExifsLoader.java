/*
 * Chooses the loader that parses EXIF data from a provider feed into one Exifs object; FeedLoader
 * runs it, and the data is not cached locally.
 */
package com.galdetix.Loaders;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.Flickr.FlickrExifsLoader;
import com.galdetix.Loaders.Photobucket.PhotobucketExifsLoader;
import com.galdetix.Loaders.Smugmug.SmugmugExifsLoader;

public abstract class ExifsLoader extends FeedLoader {
	
	/**
	 * Stays null until a subclass parse sets it.
	 */
	protected Exifs exifs;

	public Exifs getExifs() {
		return this.exifs;
	}
	
	protected ExifsLoader(FileTask task, String serfilename, boolean checkNewer)
	{
		super(task, serfilename, checkNewer);
	}
	
	/**
	 * Only SMUGMUG, FLICKR and PHOTOBUCKET have an EXIF loader; any other provider, such as PICASA
	 * or FACEBOOK, returns null.
	 */
	public static ExifsLoader getExifsLoader(Provider providerType, FileTask task, String serfilename, boolean checkNewer)
	{
		ExifsLoader exifSet = null;
		
		if (providerType == Provider.SMUGMUG) {
			exifSet = new SmugmugExifsLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.FLICKR) {
			exifSet = new FlickrExifsLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.PHOTOBUCKET) {
			exifSet = new PhotobucketExifsLoader(task, serfilename, checkNewer);
		}
				
		return exifSet;
	}

	@Override
	protected boolean loadFromCache() {
		//Not implemented
		return false;
	}

	@Override
	public boolean writeToCache() {
		//Not implemented
		return false;
	}
}
