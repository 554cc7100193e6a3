/*
 * Picks the album loader for a provider and keeps album lists between runs in a serialized cache
 * file. FeedLoader.run calls writeToCache after a successful parse, and loadFromCache when it
 * falls back to the file. Both methods use the same fixed layout: updated date, then previous
 * date, then the album list. Unlike the account and EXIF loaders, this one also has a LOCAL
 * variant.
 */
package com.galdetix.Loaders;

import com.galdetix.Data.Album;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.Facebook.FacebookAlbumSetLoader;
import com.galdetix.Loaders.Flickr.FlickrAlbumSetLoader;
import com.galdetix.Loaders.Local.LocalAlbumSetLoader;
import com.galdetix.Loaders.Photobucket.PhotobucketAlbumSetLoader;
import com.galdetix.Loaders.Picasa.PicasaAlbumSetLoader;
import com.galdetix.Loaders.Smugmug.SmugmugAlbumSetLoader;
import com.galdetix.Utils.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AlbumSetLoader extends FeedLoader {
	
	protected List<Album> albums = new ArrayList<Album>();

	public List<Album> getAlbumList() {
		return this.albums;
	}
	
	protected AlbumSetLoader(FileTask task, String serfilename, boolean checkNewer)
	{
		super(task,serfilename, checkNewer);
	}
	
	/**
	 * Returns null for any provider not matched below, including a null providerType.
	 */
	public static AlbumSetLoader getAlbumSetLoader(Provider providerType, FileTask task, String serfilename, boolean checkNewer)
	{
		AlbumSetLoader albumSet = null;
		
		if (providerType == Provider.PICASA) {
			albumSet = new PicasaAlbumSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.SMUGMUG) {
			albumSet = new SmugmugAlbumSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.FLICKR) {
			albumSet = new FlickrAlbumSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.FACEBOOK) {
			albumSet = new FacebookAlbumSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.LOCAL) {
			albumSet = new LocalAlbumSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.PHOTOBUCKET) {
			albumSet = new PhotobucketAlbumSetLoader(task, serfilename, checkNewer);
		}
				
		return albumSet;
	}

	/**
	 * Reads the three objects in the order writeToCache wrote them. Any exception, such as a
	 * missing file or a class cast, yields false. Fields assigned before the failure keep their
	 * new values.
	 */
	@Override
	public boolean loadFromCache() {
		boolean res = false;
		BufferedInputStream bistream = null;
		
		try
		{
			// The 1024-byte buffer keeps ObjectInputStream from reading the file a few bytes at a
			// time.
			bistream = new BufferedInputStream(FileHelper.getInputStream(serFilename), 1024);
			ObjectInputStream oin = new ObjectInputStream(bistream);
			
			updated = (Date) oin.readObject();
			previous = (Date) oin.readObject();
			albums = (List<Album>) oin.readObject();
						
			oin.close();
			
			res = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			// A read that throws leaves the file open otherwise.
			try { if (bistream != null) bistream.close(); } catch (Exception e) {}
		}
		
		return res;
	}

	/**
	 * Writes updated, previous and albums in that order. loadFromCache depends on this order, so
	 * both methods must change together. A failure returns false, and FeedLoader.run does not look
	 * at that result.
	 */
	@Override
	public boolean writeToCache() {
		boolean res = false;
		BufferedOutputStream bostream = null;
		
		try
		{
			bostream = new BufferedOutputStream(FileHelper.getOutputStream(serFilename), 1024);
			ObjectOutputStream oos = new ObjectOutputStream(bostream);
			
			oos.writeObject(updated);
			oos.writeObject(previous);
			oos.writeObject(albums);
			
			oos.close();
			
			res = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			// A write that throws leaves the file open otherwise.
			try { if (bostream != null) bostream.close(); } catch (Exception e) {}
		}
		
		return res;
	}
}
