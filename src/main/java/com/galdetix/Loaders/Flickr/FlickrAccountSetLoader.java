/*
 * Loads Flickr contacts from a locally stored JSON response named by the task's first job. Each
 * entry of contacts.contact becomes an Account on the inherited accounts list. Any error,
 * including a bad status, ends in a FeedLoaderException.
 */
package com.galdetix.Loaders.Flickr;

import com.galdetix.Data.Account;
import com.galdetix.Loaders.AccountSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrAccountSetLoader extends AccountSetLoader {

    public FlickrAccountSetLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
        try {
            // contacts
            String filenameContacts = task.getJobList().get(0).Filename;
            String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filenameContacts));

            JSONObject response = new JSONObject(TextHelper.cleanJSON(jsonString));
            // Flickr responses carry a "stat" field. Anything other than "ok" aborts before the
            // contact list is read, and a missing "stat" makes getString throw.
            if (!response.getString("stat").equals("ok")) throw new FeedLoader.FeedLoaderException(null);

            JSONArray jsonAccounts = response.getJSONObject("contacts").getJSONArray("contact");
            for (int i = 0; i < jsonAccounts.length(); i++) {
                JSONObject jsonAccount = jsonAccounts.getJSONObject(i);
                accounts.add(Account.fromFlickrFeed(jsonAccount));
            }
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }

}
