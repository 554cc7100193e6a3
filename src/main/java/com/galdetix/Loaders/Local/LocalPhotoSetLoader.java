/*
 * Lists the image files in one local folder, named by the task's first job, and turns each into a
 * Photo with its EXIF data attached. When the rotation preference is on and EXIF data was read,
 * its orientation is copied to both the thumbnail and the standard image. The finished list is
 * then sorted.
 */
package com.galdetix.Loaders.Local;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;

import java.io.File;
import java.util.Collections;

public class LocalPhotoSetLoader extends PhotoSetLoader {
	
	public LocalPhotoSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {			

			// get the requested folder
			File requestedfolder = new File(task.getJobList().get(0).Filename);
			
			File[] files = requestedfolder.listFiles(FileHelper.ImgFileFilter);
			// An empty folder returns early, which leaves the photo list untouched and skips the
			// sort.
			if (files.length == 0)
				return;
				
			Photo photo;
			Exifs exifs;			
			for (File file : files) {
				
				photo = Photo.fromLocalFile(file);
				exifs = Exifs.fromLocalFile(file);
				photo.setExifs(exifs);
				
				if (exifs!=null && Preferences.getHonorRotationSetting()) {
					photo.getThumbnail().setOrientation(exifs.getOrientation());
					photo.getImageStandard().setOrientation(exifs.getOrientation());
				}
				
				    // add the photo to the list
				    photos.add(photo);
				
			}
			
			// Sorts using Photo's natural ordering, so the result follows whatever its compareTo
			// defines rather than the order in which files were listed.
			Collections.sort(photos);
			 
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}
	
}
