/*
 * Reads a saved JSON response from the file named by the task's first job. Each entry of its
 * "Friends" array becomes an Account, appended to the inherited accounts list.
 */
package com.galdetix.Loaders.Smugmug;

import com.galdetix.Data.Account;
import com.galdetix.Loaders.AccountSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmugmugAccountSetLoader extends AccountSetLoader {
	
	public SmugmugAccountSetLoader(FileTask task, String serfilename, boolean checkNewer) {
		super(task, serfilename, checkNewer);
	}

	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		String filename;
			
		try {
			// Only the first job's file is read; an empty job list makes get(0) throw, and that is
			// wrapped below.
			filename = task.getJobList().get(0).Filename;
			
			String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));
		
			// Of the four loaders here, only this one passes the text through TextHelper.cleanJSON
			// before parsing.
			jsonString = TextHelper.cleanJSON(jsonString);
			JSONObject response = new JSONObject(jsonString);
			
			// Any stat other than "ok" stops the load. A missing "stat" key also stops it, because
			// getString throws.
			if (!response.getString("stat").equals("ok")) {
				throw new FeedLoader.FeedLoaderException(null);
			}
			
			JSONArray jsonAccounts = response.getJSONArray("Friends");		
			JSONObject jsonAccount;
			
			for (int i = 0; i < jsonAccounts.length(); i++) {
				jsonAccount = jsonAccounts.getJSONObject(i);
				
				accounts.add(Account.fromSmugmugFeed(jsonAccount));
			}
		} catch (Exception e) {
			// Every failure is rewrapped here: an unreadable file, bad JSON, a missing key, or the
			// rejected stat above. The null-cause exception thrown for a bad stat therefore ends
			// up as the cause of this one.
			throw new FeedLoader.FeedLoaderException(e);
		}
	}
}
