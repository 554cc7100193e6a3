/*
 * Parses a Photobucket people feed into Account objects and appends them to the inherited accounts
 * list. The text is read from the file named by the task's first job and passed through
 * TextHelper.cleanJSON before parsing. A status other than OK, a missing key or any parse error
 * surfaces as a FeedLoaderException.
 */
package com.galdetix.Loaders.Photobucket;

import com.galdetix.Data.Account;
import com.galdetix.Loaders.AccountSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotobucketAccountSetLoader extends AccountSetLoader {
	
	public PhotobucketAccountSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {				
			String filename = task.getJobList().get(0).Filename;
			
			String resp_str = FileHelper.inputFileAsString(FileHelper.getFile(filename));
			JSONObject json_resp = new JSONObject(TextHelper.cleanJSON(resp_str));
			// On a status mismatch this throws with a null cause, and the catch below wraps that
			// exception again.
			if (!json_resp.getString("status").equals("OK"))
				throw new FeedLoader.FeedLoaderException(null);		
			
			JSONArray json_accounts = json_resp.getJSONObject("content").getJSONArray("people");
			
			if (json_accounts != null) {
				// the people list may come wrapped in a nested array
				if (json_accounts.get(0) instanceof JSONArray)
					json_accounts = json_accounts.getJSONArray(0);
				for (int i=0; i < json_accounts.length(); i++) {
					JSONObject json_account = json_accounts.getJSONObject(i);
					Account account = Account.fromPhotobucketFeed(json_account);
					accounts.add(account);
				}										
			}
				
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}

}
