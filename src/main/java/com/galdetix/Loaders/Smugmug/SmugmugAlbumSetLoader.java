/*
 * Parses a saved JSON album list from the task's first job file into Album objects. Along the way
 * it tracks the newest album update time and flags albums changed since the previous load. Albums
 * with no photos are left out of the result.
 */
package com.galdetix.Loaders.Smugmug;

import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmugmugAlbumSetLoader extends AlbumSetLoader {
	public SmugmugAlbumSetLoader(FileTask task, String serfilename, boolean checkNewer) {
		super(task, serfilename, checkNewer);
	}

	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		String filename;
		
		try {
			// Only the first job's file is used; an empty job list throws, and that is wrapped
			// below.
			filename = task.getJobList().get(0).Filename;
			
			String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));
		
			JSONObject response = new JSONObject(jsonString);
			
			if (!response.getString("stat").equals("ok")) {
				throw new FeedLoader.FeedLoaderException(null);
			}
			
			JSONArray jsonAlbums = response.getJSONArray("Albums");		
			JSONObject jsonAlbum;
			Album album;
			
			for (int i = 0; i < jsonAlbums.length(); i++) {
				jsonAlbum = jsonAlbums.getJSONObject(i);
				
				// The second argument builds a host name from tag, so "alice" becomes
				// "alice.smugmug.com".
				album = Album.fromSmugmugFeed(jsonAlbum, tag + ".smugmug.com");
				
				// updated ends as the latest update time among all albums, including empty ones
				// skipped below.
				if (updated == null) {
					updated = album.getUpdated();
				} else {
					if (album.getUpdated().after(updated)) {
						updated = album.getUpdated();
					}
				}
				// With no previous time nothing is highlighted; otherwise an album counts only if
				// strictly newer than previous.
				if (previous != null) {
					if (album.getUpdated().after(previous)) {
						album.setHighlight(true);
					}
				}
				
				// The empty check runs after the date bookkeeping, so a photo-less album can still
				// move updated forward.
				if (album.getNumPhotos() > 0) {
					albums.add(album);
				}
			}
		} catch (Exception e) {
			throw new FeedLoader.FeedLoaderException(e);
		}
	}
}
