package com.galdetix.Loaders.Local;

import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds the album set from image folders found under a filesystem root, taken from the first job
 * of the task.
 */
public class LocalAlbumSetLoader extends AlbumSetLoader {
	
	public LocalAlbumSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {			

			// get the current filesystem root
			File root = new File(task.getJobList().get(0).Filename);
			
			// if root does not exists or is invalid, then this is a malfunction -> use default sdcard root
			if (!root.exists())
				root = new File("/sdcard/");			
					
			// these two should not arise as /sdcard will be the default folder
			if (!root.exists())
				throw new FeedLoader.FeedLoaderException(new Exception("Root directory does not exists (" + root.getAbsolutePath() + ")."));				
			// The root must be readable because the recursive folder scan below starts from it.
			if (!root.canRead())
				throw new FeedLoader.FeedLoaderException(new Exception("Root directory can't be read (" + root.getAbsolutePath() + ")."));							
				
			// initialize
			ArrayList<File> folders = new ArrayList<File>();
			
			// get a recursive folder list from the root folder
			FileHelper.getRecursiveFolderList(
					root, 
					folders, 
					FileHelper.ImgFileFilter, 
					FileHelper.ImgFoldersFilter,
					Preferences.getNoMediaSetting());
			
			// convert the folderlist into albums
			for (File folder : folders) {
				
				// populate a local album
				Album album = Album.fromLocalFolder(folder);
				// Folders that Album.fromLocalFolder turns into null are skipped. updated keeps
				// the newest date over all albums, including those later dropped for having no
				// photos.
				if (album!=null) {
					
					// get the latest update from the album folder
					if (updated == null) 
						updated = album.getUpdated();
					else
						if (album.getUpdated().after(updated))
							updated = album.getUpdated();
					// An album is highlighted only when both dates are known and it changed after
					// the previous load.
					if (previous!=null && album.getUpdated()!=null) {		
						if (album.getUpdated().after(previous))
							album.setHighlight(true);
					}
					
				    // add the album to the list if not blank
					if (album.getNumPhotos() > 0)
				    	albums.add(album);
				}
			    
			}
			
		} catch (Exception ex) {
			
			// Everything raised above, including the root checks, leaves as a FeedLoaderException.
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}

}
