/*
 * Reads a saved JSON response from the task's first job file. It builds the photo's Exifs from the
 * "Image" object it contains.
 */
package com.galdetix.Loaders.Smugmug;

import com.galdetix.Data.Exifs;
import com.galdetix.Loaders.ExifsLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;

import org.json.JSONObject;

public class SmugmugExifsLoader extends ExifsLoader {
	public SmugmugExifsLoader(FileTask task, String serfilename, boolean checkNewer) {
		super(task, serfilename, checkNewer);
	}

	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		String filename;
		
		try {
			filename = task.getJobList().get(0).Filename;
			String jsonExifsString = FileHelper.inputFileAsString(FileHelper.getFile(filename));
			
			JSONObject respExifs = new JSONObject(jsonExifsString);
			
			// Only a stat of exactly "fail" is rejected; any other present value goes on to parse
			// "Image". A missing "stat" makes getString throw.
			if (respExifs.getString("stat").equals("fail")) {
				throw new FeedLoader.FeedLoaderException(null);
			}
			
			// A missing "Image" object throws, and that is wrapped as a FeedLoaderException below.
			JSONObject jsonExifs = respExifs.getJSONObject("Image");
			
			exifs = Exifs.fromSmugmugFeed(jsonExifs);

		} catch (Exception e) {
			throw new FeedLoader.FeedLoaderException(e);
		}
	}

}
