/*
 * Picks the provider-specific loader that fills a list of accounts from a downloaded feed, on top
 * of the fetch-then-parse cycle that FeedLoader runs on its own thread. Subclasses fill accounts
 * in their parsing step. Nothing is kept in a local cache for accounts.
 */
package com.galdetix.Loaders;

import com.galdetix.Data.Account;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.Facebook.FacebookAccountSetLoader;
import com.galdetix.Loaders.Flickr.FlickrAccountSetLoader;
import com.galdetix.Loaders.Photobucket.PhotobucketAccountSetLoader;
import com.galdetix.Loaders.Picasa.PicasaAccountSetLoader;
import com.galdetix.Loaders.Smugmug.SmugmugAccountSetLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountSetLoader extends FeedLoader {
	
	protected List<Account> accounts = new ArrayList<Account>();

	public List<Account> getAccounts() {
		return this.accounts;

	}
	
	protected AccountSetLoader(FileTask task, String serfilename, boolean checkNewer)
	{
		super(task, serfilename, checkNewer);
	}
	
	/**
	 * Maps the provider to its account loader. Any provider not matched below, such as LOCAL, gets
	 * null, so callers must check the result before calling Start.
	 */
	public static AccountSetLoader getAccountsSetLoader(Provider providerType, FileTask task, String serfilename, boolean checkNewer)
	{

		AccountSetLoader accountSet = null;
		
		if (providerType == Provider.PICASA) {
			accountSet = new PicasaAccountSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.SMUGMUG) {
			accountSet = new SmugmugAccountSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.FLICKR) {
			accountSet = new FlickrAccountSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.FACEBOOK) {
			accountSet = new FacebookAccountSetLoader(task, serfilename, checkNewer);
		} else if (providerType == Provider.PHOTOBUCKET) {
			accountSet = new PhotobucketAccountSetLoader(task, serfilename, checkNewer);
		}
		
		return accountSet;
	}

	/**
	 * A false result sends FeedLoader.run down its failed-cache branch whenever a cache file
	 * exists.
	 */
	@Override
	protected boolean loadFromCache() {
		
		//Not implemented
		return false;
	}

	@Override
	public boolean writeToCache() {
		
		//Not implemented
		return false;
	}
}
