/*
 * Parses a saved JSON album response from the task's first job file into Photo objects, appended
 * to the inherited photos list. Each photo is given a placeholder Exifs.
 */
package com.galdetix.Loaders.Smugmug;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.Utils.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmugmugPhotoSetLoader extends PhotoSetLoader {
	public SmugmugPhotoSetLoader(FileTask task, String serfilename, boolean checkNewer) {
		super(task, serfilename, checkNewer);
	}

	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		String filename;
		
		try {
			filename = task.getJobList().get(0).Filename;
			
			String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));
		
			JSONObject response = new JSONObject(jsonString);
			
			if (!response.getString("stat").equals("ok")) {
				throw new FeedLoader.FeedLoaderException(null);
			}
			
			// The images sit inside the "Album" object, not at the top level; a missing object or
			// array throws and is wrapped below.
			JSONArray jsonPhotos = response.getJSONObject("Album").getJSONArray("Images");		
			JSONObject jsonPhoto;
			Photo photo;
			
			for (int i = 0; i < jsonPhotos.length(); i++) {
				jsonPhoto = jsonPhotos.getJSONObject(i);
				
				// Builds the host from tag, so "alice" gives "alice.smugmug.com".
				photo = Photo.fromSmugmugFeed(jsonPhoto, tag + ".smugmug.com");
				// Each photo gets a fresh Exifs(false) instead of data taken from this response.
				photo.setExifs(new Exifs(false));
				
				photos.add(photo);
			}
		} catch (Exception e) {
			throw new FeedLoader.FeedLoaderException(e);
		}
	}

}
