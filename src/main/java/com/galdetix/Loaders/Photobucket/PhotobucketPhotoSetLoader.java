/*
 * Turns the media array of a Photobucket album feed, read from the file named by the task's first
 * job, into Photo objects kept in feed order. Unlike the local photo loader, no sorting is done.
 */
package com.galdetix.Loaders.Photobucket;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.Utils.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotobucketPhotoSetLoader extends PhotoSetLoader {
	
	public PhotobucketPhotoSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {
			
			String filename = task.getJobList().get(0).Filename;					
									
			String resp_str = FileHelper.inputFileAsString(FileHelper.getFile(filename));
			JSONObject json_resp = new JSONObject(resp_str);
			if (!json_resp.getString("status").equals("OK"))
				throw new FeedLoader.FeedLoaderException(null);		
			
			// getJSONArray throws when media is absent, so the whole load fails rather than
			// returning an empty list.
			JSONArray json_photos = json_resp.getJSONObject("content").getJSONObject("album").getJSONArray("media");
			for (int i=0; i < json_photos.length(); i++) {
				JSONObject json_photo = json_photos.getJSONObject(i);
				Photo photo = Photo.fromPhotobucketFeed(json_photo);
				// Each photo gets its own new Exifs(false) object; no EXIF values are read from
				// this feed.
				photo.setExifs(new Exifs(false));
					
				photos.add(photo);	
			}				
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}
	
			


}
