/*
 * Reads one Photobucket EXIF response from the file named by the task's first job and builds the
 * inherited exifs field from its Image object.
 */
package com.galdetix.Loaders.Photobucket;

import com.galdetix.Data.Exifs;
import com.galdetix.Loaders.ExifsLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;

import org.json.JSONObject;

public class PhotobucketExifsLoader extends ExifsLoader {
	
	public PhotobucketExifsLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {

			String filename = task.getJobList().get(0).Filename;					
			
			// read the exifs feed
			String resp_exifs_str = FileHelper.inputFileAsString(FileHelper.getFile(filename));
			JSONObject resp_exifs = new JSONObject(resp_exifs_str);
			// This feed is rejected only when stat equals fail; any other value proceeds. A
			// missing stat or Image key throws from the getters instead.
			if (resp_exifs.getString("stat").equals("fail"))
				throw new FeedLoader.FeedLoaderException(null);						
			JSONObject json_exifs = resp_exifs.getJSONObject("Image");
			exifs = Exifs.fromPhotobucketFeed(json_exifs);
										
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
	}
	
}
