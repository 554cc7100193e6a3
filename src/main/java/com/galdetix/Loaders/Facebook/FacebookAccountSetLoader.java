/*
 * Reads a locally stored Facebook JSON feed and turns each entry of its top-level "data" array
 * into an Account, appended to the inherited accounts list. Only the filename of the task's first
 * job is used. Any failure while reading, parsing or converting is rethrown as a
 * FeedLoaderException, so callers see one exception type.
 */
package com.galdetix.Loaders.Facebook;

import com.galdetix.Data.Account;
import com.galdetix.Loaders.AccountSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAccountSetLoader extends AccountSetLoader {

    public FacebookAccountSetLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
        try {
            // file location
            String filename = task.getJobList().get(0).Filename;
            String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

            JSONArray jsonAccounts = new JSONObject(TextHelper.cleanJSON(jsonString)).getJSONArray("data");
            for (int i = 0; i < jsonAccounts.length(); i++) {
                JSONObject jsonAccount = jsonAccounts.getJSONObject(i);
                // Accounts are appended in feed order, and an empty "data" array adds nothing.
                accounts.add(Account.fromFacebookFeed(jsonAccount));
            }
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }
}
