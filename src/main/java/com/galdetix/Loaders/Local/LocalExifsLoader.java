/*
 * Builds the EXIF data for one local image: the first job of the task names the file, and
 * Exifs.fromLocalFile fills the inherited exifs field.
 */
package com.galdetix.Loaders.Local;

import com.galdetix.Data.Exifs;
import com.galdetix.Loaders.ExifsLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;

import java.io.File;

public class LocalExifsLoader extends ExifsLoader {
	
	public LocalExifsLoader(FileTask task, boolean checkNewer) { 
		super(task, null, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {			

			// get the requested file name
			String filename = task.getJobList().get(0).Filename;
			
			// populate a local exif
			exifs = Exifs.fromLocalFile(new File(filename));
				    
			
		} catch (Exception ex) {
			
			// Any failure while reading the file, such as a bad path, reaches the caller wrapped
			// in a FeedLoaderException.
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}
	

}
