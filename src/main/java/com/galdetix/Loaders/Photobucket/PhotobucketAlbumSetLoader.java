/*
 * Reads a Photobucket album feed from the file named by the task's first job. Each album that has
 * at least one photo is added to the inherited albums list. Unlike the account loader, this text
 * is parsed without TextHelper.cleanJSON. Each album's fields come from its _attribs object.
 */
package com.galdetix.Loaders.Photobucket;

import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotobucketAlbumSetLoader extends AlbumSetLoader {
	
	public PhotobucketAlbumSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {
			
			String filename = task.getJobList().get(0).Filename;			
			
			// get the json feed
			String resp_str = FileHelper.inputFileAsString(FileHelper.getFile(filename));
			JSONObject json_resp = new JSONObject(resp_str);
			if (!json_resp.getString("status").equals("OK"))
				throw new FeedLoader.FeedLoaderException(null);
						
			// if no album's are available then return
			JSONArray json_albums = json_resp.getJSONObject("content").getJSONObject("album").optJSONArray("album");
			// optJSONArray yields null when content.album holds no album array, so such a feed
			// gives an empty list instead of an error. The content and content.album objects must
			// still exist.
			if (json_albums != null) {
				for (int i=0; i < json_albums.length(); i++) {
					
					// get the current json album object
					JSONObject json_album = json_albums.getJSONObject(i).getJSONObject("_attribs");
											
					// populate an album
					Album album = Album.fromPhotobucketFeed(json_album);
				    
				    // add the album to the list if not blank
					if (album.getNumPhotos() > 0)
				    	albums.add(album);
				    
				    
				}					
			}
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}


}
