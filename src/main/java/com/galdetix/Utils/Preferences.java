/*
 * Keeps the app's stored state in static fields (accounts, excluded folders, one credentials
 * object per provider, favorite photos with ratings, and album passwords) and wraps the default
 * SharedPreferences for user settings. Each collection is Java-serialized to its own file in the
 * app's private files directory, and readObject moves any file it finds only in the older "data"
 * directory. setContext must run first because every file and settings call goes through mContext.
 * Then loadPreferencesFromFiles, or migratePreferencesToFiles for the older single-stream format,
 * fills the fields, and each mutator rewrites its file at once. Every public method is static
 * synchronized, so they all share the class lock.
 */
package com.galdetix.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.Credentials;
import com.galdetix.Data.HeaderItem;
import com.galdetix.Data.ListItem;
import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Preferences {
	/**
	 * After initialize, index 0 holds the local-pictures account; the account positions used by
	 * callers count from that entry.
	 */
	private static List<Account> Accounts = null;
	private static List<String> ExcludedFolders = null;
	private static Credentials PicasaCredentials = null;
	private static Credentials FacebookCredentials = null;
	private static Credentials SmugmugCredentials = null;
	private static Credentials FlickrCredentials = null;
	private static Credentials PhotobucketCredentials = null;
	/**
	 * Maps each favorite photo to its rating; setFavoritePhoto only stores values above zero, so a
	 * key present here always means "favorite".
	 */
	private static HashMap<Photo, Integer> Favorites = null;
	/**
	 * Album id to password, persisted as a whole map by savePasswordsToFile after every change.
	 */
	private static HashMap<String, String> Passwords = null;
	/**
	 * Application context used by every file and SharedPreferences call; nothing here works until
	 * setContext has assigned it.
	 */
	public static Context mContext = null;
	/**
	 * Bare file names inside the files directory; getPreferenceFile also looks for the same names
	 * in the older "data" directory.
	 */
	private static final String ACCOUNTS_FILE = "accounts";
	private static final String FAVORITES_FILE = "favorites";
	private static final String PASSWORDS_FILE = "passwords";
	private static final String EXCLUDED_FILE = "excluded";
	private static final String CREDENTIALS_FILE = "credentials";

	/**
	 * Set after a full load or a completed migration; a migration whose account list cannot be
	 * read leaves it false.
	 */
	public static boolean Loaded = false;
	public static boolean Initialized = false;

	public static synchronized Credentials getPicasaCredentials() {
		return PicasaCredentials;
	}

	public static synchronized Credentials getSmugmugCredentials() {
		return SmugmugCredentials;
	}

	public static synchronized Credentials getFlickrCredentials() {
		return FlickrCredentials;
	}

	public static synchronized Credentials getFacebookCredentials() {
		return FacebookCredentials;
	}

	public static synchronized Credentials getPhotobucketCredentials() {
		return PhotobucketCredentials;
	}

	public static synchronized void setPicasaCredentials(Credentials credentials) {
		PicasaCredentials = credentials;
	}

	public static synchronized void setSmugmugCredentials(Credentials credentials) {
		SmugmugCredentials = credentials;
	}

	public static synchronized void setFlickrCredentials(Credentials credentials) {
		FlickrCredentials = credentials;
	}

	public static synchronized void setFacebookCredentials(Credentials credentials) {
		FacebookCredentials = credentials;
	}

	public static synchronized void setPhotobucketCredentials(Credentials credentials) {
		PhotobucketCredentials = credentials;
	}

	public static synchronized void setContext(Context context) {
		if (!Initialized) {
			initialize();
			// The application context is kept instead of the one passed in, so this static field
			// does not hold on to a shorter-lived context.
			mContext = context.getApplicationContext();
		}
	}

	public static synchronized FileOutputStream getDumpFile() {
		FileOutputStream fos = null;

		try {
			// MODE_PRIVATE truncates any earlier dump; the caller owns the returned stream and
			// gets null when it cannot be opened.
			fos = mContext.openFileOutput("dump", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fos;
	}

	// Returns the file in the standard location if it exists, otherwise the
	// path in the old "data" directory
	public static synchronized File getPreferenceFile(String filename) {

		// getFileStreamPath only builds the path inside the files directory; it does not create
		// the file, so the exists check decides which location is used.
		File filePath = Preferences.mContext.getFileStreamPath(filename);

		if (filePath.exists())
			return filePath;
		else
			return new File(Preferences.mContext.getDir("data", Context.MODE_PRIVATE) + "/" + filename);
	}

	public static synchronized boolean isMigrated() {
		// getPreferenceFile returns a path in one of the two locations, so this is true when the
		// accounts file exists in either one.
		return getPreferenceFile(ACCOUNTS_FILE).exists();
	}
	
	private static synchronized void initialize()
	{
		// Only fields that are still null get defaults, so values already loaded from files are
		// kept and calling this twice changes nothing.
		if (Accounts == null) {
			Accounts = new ArrayList<Account>();
		}
		
		if (ExcludedFolders == null) {
			ExcludedFolders = new ArrayList<String>();
		}
		
		if (PicasaCredentials == null) {
			PicasaCredentials = new Credentials(Provider.PICASA);
		}
		
		if (SmugmugCredentials == null) {
			SmugmugCredentials = new Credentials(Provider.SMUGMUG);
		}
		
		if (FlickrCredentials == null) {
			FlickrCredentials = new Credentials(Provider.FLICKR);
		}
		
		if (FacebookCredentials == null) {
			FacebookCredentials = new Credentials(Provider.FACEBOOK);	
		}
		
		if (PhotobucketCredentials == null) {
			PhotobucketCredentials = new Credentials(Provider.PHOTOBUCKET);	
		}
		
		if (Favorites == null) {
			Favorites = new HashMap<Photo, Integer>();
		}

		if (Passwords == null) {
			Passwords = new HashMap<String, String>();
		}
		
		// Only index 0 is checked: a loaded list [remote] becomes [local, remote], while [local,
		// remote] is left alone.
		if (Accounts.isEmpty() || Accounts.get(0).getProvider() != Provider.LOCAL) {
			Accounts.add(0, getLocalPicturesAccount());
		}
	}

	public static synchronized void clearExcludedFolders() {
		// Replacing the list and saving writes an empty list to the file, so the cleared state
		// survives a restart.
		ExcludedFolders = new ArrayList<String>();
		saveExcludedToFile();
	}

	public static synchronized void clearPreferences() {
		Accounts = new ArrayList<Account>();
		ExcludedFolders = new ArrayList<String>();
		PicasaCredentials = new Credentials(Provider.PICASA);
		SmugmugCredentials = new Credentials(Provider.SMUGMUG);
		FlickrCredentials = new Credentials(Provider.FLICKR);
		FacebookCredentials = new Credentials(Provider.FACEBOOK);
		PhotobucketCredentials = new Credentials(Provider.PHOTOBUCKET);
		Favorites = new HashMap<Photo, Integer>();
		Passwords = new HashMap<String, String>();
		// Puts the local pictures account back at index 0
		initialize();

		// Writes all five files from the fresh defaults, which overwrites whatever was stored
		// before.
		savePreferencesToFiles();
	}

	// Legacy : reads all preferences from a single stream and saves them to individual files
	@SuppressWarnings("unchecked")
	public static synchronized boolean migratePreferencesToFiles(FileInputStream fis) throws IOException {
		
		try {
			// The stream holds accounts, four credentials, favorites, passwords, excluded folders,
			// then the fifth credentials, which is the same order writePreferences writes them.
			ObjectInputStream ois = new ObjectInputStream(fis);

			// List of Account (saved as an ArrayList object)
			Accounts = (ArrayList<Account>) ois.readObject();

			// These objects could be corrupted, so we will try our best to read as many as possible
			try {
			
				// Each setProvider overwrites the provider stored in the object, so every field
				// ends up tagged with the provider of its own slot.
				PicasaCredentials = (Credentials) ois.readObject();
				PicasaCredentials.setProvider(Provider.PICASA);
	
				SmugmugCredentials = (Credentials) ois.readObject();
				SmugmugCredentials.setProvider(Provider.SMUGMUG);
	
				FlickrCredentials = (Credentials) ois.readObject();
				FlickrCredentials.setProvider(Provider.FLICKR);
				
				FacebookCredentials = (Credentials) ois.readObject();
				FacebookCredentials.setProvider(Provider.FACEBOOK);
				
				Favorites = (HashMap<Photo, Integer>) ois.readObject();
				Passwords = (HashMap<String, String>) ois.readObject();
	
				ExcludedFolders = (ArrayList<String>) ois.readObject();
	
				PhotobucketCredentials = (Credentials) ois.readObject();
				PhotobucketCredentials.setProvider(Provider.PHOTOBUCKET);
				
			} catch (Exception e) {
				// A failed read stops the sequence. Fields read before it keep their new values,
				// and initialize gives defaults only to fields that are still null. For example,
				// if the stream ends after favorites, the later fields keep their current values
				// or get defaults.
				initialize();
			}

			ois.close();
			fis.close();

			// Loaded is set even when the inner block gave up part way, because the account list
			// at least was read.
			Loaded = true;
			
			// Force saving into individual files
			savePreferencesToFiles();
			
			// We're done!
			return true;
			
		} catch (Exception e) {
			// Reached when the account list itself cannot be read or cast; no files are written
			// and the method returns false.
			initialize();	
			Loaded = false;
			// The caller's stream is closed on this path as well as on the success path, so the
			// caller must not reuse it.
			fis.close();
		}
		
		return false;
	}

	public static synchronized void loadPreferencesFromFiles()
	{
		// Each loader assigns its field straight from readObject, which gives null for a missing
		// or unreadable file, except the credentials loader, which leaves fields alone in that
		// case.
		loadAccountsFromFile();
		loadCredentialsFromFile();
		loadFavoritesFromFile();
		loadExcludedFromFile();
		loadPasswordsFromFile();

		// This must come after the loads: it replaces the nulls they left with empty defaults and
		// puts the local account first. Run earlier, its defaults would be overwritten by those
		// nulls.
		initialize();
		
		Loaded = true;
	}
	
	// Saves the preferences from memory to individual preference files
	public static synchronized void savePreferencesToFiles() {
		// Each save method skips a null field, so a collection that failed to load keeps its
		// existing file untouched.
		saveAccountsToFile();
		saveCredentialsToFile();
		saveFavoritesToFile();
		savePasswordsToFile();
		saveExcludedToFile();
	}
	
	@SuppressWarnings("unchecked")
	private static synchronized void loadPasswordsFromFile()
	{
		Log.i("GaldeTix", "Loading Passwords from file");
		// A missing or corrupt file leaves Passwords null until initialize replaces it with an
		// empty map.
		Passwords = (HashMap<String, String>) readObject(getPreferenceFile(PASSWORDS_FILE));
	}

	public static synchronized void savePasswordsToFile() {
		Log.i("GaldeTix", "Saving Passwords to file");
		
		// A null map is never written; an empty one is, so a cleared list stays cleared after a
		// restart. The other save methods follow the same rule.
		if (Passwords == null) {
			Log.w("GaldeTix", "Passwords list is null, don't want to save it !");
		}
		else {
			writeObject(Passwords, PASSWORDS_FILE);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private static synchronized void loadExcludedFromFile()
	{
		Log.i("GaldeTix", "Loading Excluded folders from file");
		ExcludedFolders = (List<String>) readObject(getPreferenceFile(EXCLUDED_FILE));
	}
	
	public static synchronized void saveExcludedToFile() {
		Log.i("GaldeTix", "Saving Excluded folders to file");
		
		if (ExcludedFolders == null) {
			Log.w("GaldeTix", "ExcludedFolders list is null, don't want to save it !");
		}
		else {
			writeObject(ExcludedFolders, EXCLUDED_FILE);
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized void loadCredentialsFromFile()
	{
		Log.i("GaldeTix", "Loading Credentials to file");
		
		// Entries are routed by their own provider, not by position, so the list order in the file
		// does not matter; if a provider appears twice, the later entry wins.
		List<Credentials> credentials = (List<Credentials>) readObject(getPreferenceFile(CREDENTIALS_FILE));
	
		if (credentials != null)
		{
			for (Credentials item : credentials) {
				// fileUpdate is false so that loading does not rewrite the credentials file while
				// its contents are still being applied.
				setCredentials(item, false);
			}
		}
	}
	
	public static synchronized void saveCredentialsToFile() {
		Log.i("GaldeTix", "Saving Credentials to file");
		
		// The list is rebuilt from the current fields on each save, so the file always reflects
		// memory as a whole.
		List<Credentials> credentials = new ArrayList<Credentials>();
		credentials.add(PicasaCredentials);
		credentials.add(SmugmugCredentials);
		credentials.add(FlickrCredentials);
		credentials.add(FacebookCredentials);
		credentials.add(FacebookCredentials);
		credentials.add(PhotobucketCredentials);
		
		if (credentials == null || credentials.isEmpty()) {
			Log.w("GaldeTix", "Credentials list is null or empty, don't want to save it !");
		}
		else {
			writeObject(credentials, CREDENTIALS_FILE);
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized void loadAccountsFromFile()
	{
		Log.i("GaldeTix", "Loading Accounts from file");
		// The loaded list may lack the local account at index 0; initialize, called after the
		// loads, restores it.
		Accounts = (List<Account>) readObject(getPreferenceFile(ACCOUNTS_FILE));
	}
	
	public static synchronized void saveAccountsToFile() {
		Log.i("GaldeTix", "Saving Accounts to file");
		
		if (Accounts == null) {
			Log.w("GaldeTix", "Accounts list is null, don't want to save it !");
		}
		else {
			writeObject(Accounts, ACCOUNTS_FILE);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static synchronized void loadFavoritesFromFile()
	{
		Log.i("GaldeTix", "Loading Favorites from file");
		// Favorites keys are Photo objects, so lookups after loading depend on Photo's equals and
		// hashCode.
		Favorites = (HashMap<Photo, Integer>) readObject(getPreferenceFile(FAVORITES_FILE));
	}
	
	public static synchronized void saveFavoritesToFile() {
		Log.i("GaldeTix", "Saving Favorites to file");
		
		if (Favorites == null) {
			Log.w("GaldeTix", "Favorites list is null, don't want to save it !");
		}
		else {
			writeObject(Favorites, FAVORITES_FILE);
		}
	}

	public static synchronized boolean writePreferences(FileOutputStream fos) {
		try {

			// initialize runs first so each field is written as a non-null object, in the same
			// order migratePreferencesToFiles reads them.
			initialize();

			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(Accounts);

			oos.writeObject(PicasaCredentials);
			oos.writeObject(SmugmugCredentials);
			oos.writeObject(FlickrCredentials);
			oos.writeObject(FacebookCredentials);

			oos.writeObject(Favorites);
			oos.writeObject(Passwords);

			oos.writeObject(ExcludedFolders);

			oos.writeObject(PhotobucketCredentials);

			oos.close();

			fos.close();

			// True only after both streams closed; any exception along the way ends in false with
			// the exception discarded.
			return true;
		} catch (Exception e) {

		}

		return false;
	}
	
	public static synchronized boolean writeObject(Object object, String fileName) {
		
		if (object == null) {
			// A null object is refused before the file is opened, so an existing file is never
			// truncated for it.
			return false;
		}
		
		try {

			// fileName is a bare file name inside the app's files directory. openFileOutput
			// rejects path separators, and that exception ends up here as false.
			ObjectOutputStream oos = new ObjectOutputStream(mContext.openFileOutput(fileName, Context.MODE_PRIVATE));
			// openFileOutput with MODE_PRIVATE truncates the file, so the serialized object fully
			// replaces the previous contents.
			oos.writeObject(object);
			oos.close();
			
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	public static synchronized Object readObject(File file) {
		
		// Stays null when the file is missing, corrupt or holds an unknown class, and callers
		// treat null as "nothing stored".
		Object object = null;
		
		File folder = mContext.getFilesDir();

		try
		{
		
			// Checks if the file exists in the standard directory first
			if (file.getParentFile().equals(folder) && file.exists()) {
				
				Log.i("GaldeTix", "Found preference file " + file.getName() + " in the standard directory.");
				
				// openFileInput takes a bare name relative to the files directory, so only the
				// file name is passed.
				ObjectInputStream ois = new ObjectInputStream (mContext.openFileInput(file.getName()));
				object = ois.readObject();
				ois.close();
			
			// If the file only exists in the old location, read it and attempt to migrate its content
			} else if (file.exists()) {
			
				Log.w("GaldeTix", "Did not find preference file " + file.getName() + " in the standard directory. Migrating it.");
				
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
				object = ois.readObject();
				ois.close();
				
				Log.w("GaldeTix", "Found preference file " + file.getName() + " in the old location, writing it to the new one...");

				// The old file is deleted only after the copy was written, so a failed write
				// leaves it in place and the move is tried again on the next load.
				if (writeObject(object, file.getName())) {
					
					file.delete();
					Log.w("GaldeTix", "Migrated successfully preference file " + file.getName() + " from the old location to the new one !");
				}
			}
			
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return object;
	}

	public static synchronized String getPassword(String albumId) {

		String password = null;

		// Returns null both for an album with no stored password and while the map has not been
		// created.
		if (Passwords == null) {
			password = null;
		}
		else if (Passwords.containsKey(albumId)) {
			password = Passwords.get(albumId);
		}

		return password;
	}
	
	public static synchronized void setPassword(String albumId, String password) {

		// Before load or initialize the map is null and the call does nothing; otherwise each call
		// rewrites the whole passwords file.
		if (Passwords != null) {
			Passwords.put(albumId, password);
			savePasswordsToFile();
		}
	}
	
	public static synchronized int addAccount(Account account) {

		int position = 0;

		if (Accounts == null) {
			Accounts = new ArrayList<Account>();
		}

		// contains uses Account.equals, so adding an equal account does not create a duplicate but
		// returns the index of the existing one.
		if (!Accounts.contains(account)) {

			Accounts.add(account);
			saveAccountsToFile();

			// The new account is appended, so its index is the old size: with three accounts
			// stored, it lands at and returns 3.
			position = Accounts.size() - 1;
		} 
		else {
			position = Accounts.indexOf(account);
		}

		return position;
	}

	public static synchronized boolean removeAccount(int position) {

		boolean result = false;
		
		// Only the upper bound is checked; a negative position passes and List.remove throws.
		// Position 0 removes the local account until the next initialize puts it back.
		if (Accounts != null && position < Accounts.size()) {
			Accounts.remove(position);
			saveAccountsToFile();
			
			result = true;
		}
		
		return result;
	}

	public static synchronized boolean setAccount(int position, Account account) {

		boolean result = false;
		 
		// Same bound rule as removeAccount: a negative position throws from List.set rather than
		// returning false.
		if (Accounts != null && position < Accounts.size()) {
			Accounts.set(position, account);
			saveAccountsToFile();

			result = true;
		}

		return result;
	}

	public static synchronized int getNumAccounts() {

		if (Accounts == null) {
			// If Preferences are enabled (not broken), there should at least be
			// the local account !
			return 0;
		} 
		else {
			return Accounts.size();
		}
	}

	public static synchronized Account getAccount(int position) {

		Account account = null;

		if (Accounts == null) {
			account = null;
		} 
		else if (position < Accounts.size()) {
			// A negative position also passes the size check, so List.get throws rather than this
			// method returning null.
			account = Accounts.get(position);
		}
		else if (position == Integer.MAX_VALUE) {
			account = new Account();
			account.setDisplayName(TextHelper.T(R.string.ui_favorites));
		}
		else if (position == Integer.MAX_VALUE - 1) {
			account = new Account();
			account.setDisplayName(TextHelper.T(R.string.ui_local_folder));
			account.setProvider(Provider.LOCAL);
		}

		return account;
	}
	
	public static synchronized Account getAccount(String userId, Provider provider) {

		if (userId == null || Accounts == null) {
			return null;
		}
		
		// Returns the first account whose user id and provider both match, or null when none does.
		for (Account account : Accounts) {
			if (account.getUserId().equals(userId) && 
				account.getProvider() != null && 
				account.getProvider().equals(provider))
			{
				return account;
			}
		}
		
		return null;
	}

	public static synchronized void clearAccountCacheFromProvider(Provider provider) {
		
		if (Accounts != null) {
			for (Account account : Accounts) {
				// Only the cached feed file named from the account's "bin" file name is deleted;
				// the accounts stay in the list.
				if (account.getProvider() != provider) continue;
				String filepath = FileHelper.getFeedPath(account.getFileName("bin"));
				File file = FileHelper.getFile(filepath);

				if (file != null && file.exists()) {
					file.delete();					
				}
			}
		}
	}
	
	public static synchronized void removeAccountsFromProvider(Provider provider) {
		
		if (Accounts != null) {
			
			// Walking backwards keeps the indices of unvisited entries stable. Going forwards over
			// [A, B], both from this provider, removing A at 0 would move B to 0 and the loop
			// would skip it.
			for (int i = Accounts.size()-1; i >= 0; i--) {
				Account account = Accounts.get(i);
				
				if (account.getProvider() == provider) {
					Accounts.remove(i);
				}
			}
			
			// Saves even when nothing matched, which rewrites the file with the same list.
			saveAccountsToFile();
		}
	}
	
	public static synchronized List<ListItem> getAccountsWithHeaders() {
		
		if (Accounts == null) {
			return null;
		}
		
		// Header placement and ordering come from HeaderHelper, driven by the local-pictures and
		// account-owner settings.
		List<ListItem> list = HeaderHelper.addHeadersToAccountList(Accounts, getLocalSetting(), getAccountOwnerSetting());
		
		if (getFavoritesSetting() && Favorites != null && Favorites.size() > 0) {

			Album albumFavorites = Album.makeAlbum("jp_favorites", TextHelper.T(R.string.msg_fav_title), TextHelper.T(R.string.msg_fav_summary));
			// Integer.MAX_VALUE is the same sentinel that getAccount(int) turns into a favorites
			// account.
			albumFavorites.setOriginalPosition(Integer.MAX_VALUE);
			// The thumbnail comes from the first key in HashMap iteration order, which is not tied
			// to rating or insertion.
			Photo photo = Favorites.keySet().iterator().next();

			albumFavorites.setThumbnail(photo.getThumbnail());
			HeaderItem favorite = new HeaderItem(TextHelper.T(R.string.ui_jp_favorites));

			list.add(0, albumFavorites);
			// Both are inserted at index 0, header last, so the list starts with the favorites
			// header followed by the favorites album.
			list.add(0, favorite);
		}
		
		return list;
	}
	
	public static synchronized void setFavoritePhoto(Photo photo, int value) {
		
		// A rating of zero or below removes the photo instead of storing it. Favorites must
		// already exist, which load or initialize guarantees.
		if (value > 0) {
			Favorites.put(photo, value);
		}
		else {
			Favorites.remove(photo);
		}
		
		saveFavoritesToFile();
	}

	public static synchronized int getFavoritePhoto(Photo photo) {
		// A photo not in the map reads as rating 0, matching how setFavoritePhoto treats ratings
		// of 0 or below.
		if (Favorites.containsKey(photo)) {
			return Favorites.get(photo);
		}
		else {
			return 0;
		}
	}
	
	public static synchronized List<Photo> getFavoritePhotos() {
		if (Favorites != null) {

			List<Photo> photos = new ArrayList<Photo>();
			
			for (Photo photo : Favorites.keySet()) {
				// Keeps only photos that still have a remote URL or an existing local file; the
				// stored map itself is not pruned.
				if (photo.getImageStandard().getUrl() != null || photo.getImageStandard().getFile().exists()) {
					photos.add(photo);
				}
			}
		
			// Sorted by rating through PhotoComparator on a fresh list, so the map's order is
			// untouched.
			Collections.sort(photos, new PhotoComparator(PhotoComparator.SortMode.RATING));
			
			return photos;
		}
		else {
			return null;
		}
	}
	
	public static synchronized boolean isExcludedFolder(String folder) {
		if (ExcludedFolders == null) {
			return false;
		}
		else {
			return ExcludedFolders.contains(folder);
		}
	}

	public static synchronized void excludeFolder(String folder) {
		if (ExcludedFolders == null) {
			ExcludedFolders = new ArrayList<String>();
		}
		
		// The contains check keeps the list free of duplicates; the file is saved either way.
		if (!ExcludedFolders.contains(folder)) {
			ExcludedFolders.add(folder);
		}
		
		saveExcludedToFile();
	}
	
	public static synchronized void reinstateFolder(String folder) {
		if (ExcludedFolders != null) {
			
			// remove(Object) drops the first equal string; the contains check only avoids a
			// needless removal.
			if (ExcludedFolders.contains(folder)) {
				ExcludedFolders.remove(folder);
			}
			
			saveExcludedToFile();
		}
	}

	public static synchronized Credentials getCredentials(Provider provider) {

		if (provider == Provider.PICASA) {
			return PicasaCredentials;
		} 
		else if (provider == Provider.SMUGMUG) {
			return SmugmugCredentials;
		} 
		else if (provider == Provider.FLICKR) {
			return FlickrCredentials;
		} 
		else if (provider == Provider.FACEBOOK) {
			return FacebookCredentials;
		} 
		else if (provider == Provider.PHOTOBUCKET) {
			return PhotobucketCredentials;
		}
		
		// Any other provider, such as the local one, has no credentials and gets null.
		return null;
	}

	public static synchronized void setCredentials(Credentials credentials) {
		setCredentials(credentials, true);
	}
	
	public static synchronized void setCredentials(Credentials credentials, boolean fileUpdate) {

		// The target field is chosen by the credentials' own provider. An unmatched or null
		// provider changes no field, but the file is still rewritten when fileUpdate is true.
		Provider provider = credentials.getProvider();

		if (provider == Provider.PICASA) {
			PicasaCredentials = credentials;
		} 
		else if (provider == Provider.SMUGMUG) {
			SmugmugCredentials = credentials;
		} 
		else if (provider == Provider.FLICKR) {
			FlickrCredentials = credentials;
		} 
		else if (provider == Provider.FACEBOOK) {
			FacebookCredentials = credentials;
		} 
		else if (provider == Provider.PHOTOBUCKET) {
			PhotobucketCredentials = credentials;
		}
		
		// If this credentials were updated, we'd like to save them to the file immediately
		if (fileUpdate) {
			saveCredentialsToFile();
		}
	}
	
	private static synchronized boolean getBooleanValue(String key, boolean value) {
		
		// Any NullPointerException during the lookup is swallowed and the caller's default is
		// returned, which covers a call made before mContext is set.
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			value = settings.getBoolean(key, value);
		} catch (NullPointerException e) {
			
		}
		
		return value;
	}
	
	private static synchronized int getIntValue(String key, int value) {
	
		try {	
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			value = settings.getInt(key, value);
		} catch (NullPointerException e) {
			
		}
		
		return value; 
	}
	
	private static synchronized String getStringValue(String key, String value) {
		
		try {	
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			value = settings.getString(key, value);
		} catch (NullPointerException e) {
			
		}
		
		return value; 
	}
	
	public static synchronized void setStringValue(String key, String value) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes synchronously and returns only when the write is finished; unlike the
		// getters, this has no fallback if mContext is null.
		editor.commit();
	}
	
	public static synchronized void setBooleanValue(String key, boolean value) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private static Account getLocalPicturesAccount() {

		// Not synchronized itself, but its only caller is initialize, which holds the class lock.
		return new Account("/sdcard/", TextHelper.T(R.string.ui_local_pictures), Provider.LOCAL, false);
	}

	public static synchronized int getBmpFactorSetting() {
		// Numeric settings are stored as strings, so a non-numeric stored value makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(getStringValue("bmpfactor", "2"));
	}

	public static synchronized int getSlideShowDelaySetting() {
		// The stored value is in seconds and is turned into milliseconds: the default "3" gives
		// 3000.
		return Integer.parseInt(getStringValue("ssdelay", "3")) * 1000;
	}

	public static synchronized int getLiveWallpaperDelaySetting() {
		// Same seconds-to-milliseconds conversion: the default "10" gives 10000.
		return Integer.parseInt(getStringValue("lwdelay", "10")) * 1000;
	}

	public static synchronized int getThumbSizeSetting() {
		return Integer.parseInt(getStringValue("thumbsize", "144"));
	}

	public static synchronized int getCacheSizeSetting() {
		return Integer.parseInt(getStringValue("sizecache", "4096"));	
	}

	public static synchronized int getThemeSetting() {
		// parseTheme maps the stored string to a style resource id.
		return parseTheme(getStringValue("theme", "0"));
	}

	public static synchronized String getAlbumSortModeSetting() {
		return getStringValue("albumsortmode", Helper.SortModes.DATE.toString());
	}

	public static synchronized String getPhotoSortModeSetting() {
		return getStringValue("photosortmode", Helper.SortModes.DATE.toString());
	}

	public static synchronized String getSavingPathSetting() {
		return getStringValue("savepath", "");
	}

	public static synchronized boolean getHonorRotationSetting() {
		return getBooleanValue("honorrotation", true);
	}

	public static synchronized boolean getWhiteFrameSetting() {
		return getBooleanValue("whiteframe", true);
	}

	public static synchronized boolean getNotificationSetting() {
		return getBooleanValue("notifications", true);
	}

	public static synchronized boolean getNoMediaSetting() {
		return getBooleanValue("nomedia", true);
	}

	public static synchronized boolean getAnimSetting() {
		return getBooleanValue("anim", true);
	}

	public static synchronized boolean getLimitCacheSetting() {
		return getBooleanValue("limitcache", false);
	}

	public static synchronized boolean getWifiOnlySetting() {
		return getBooleanValue("wifionly", false);
	}

	public static synchronized boolean getPluggedOnlySetting() {
		return getBooleanValue("pluggedonly", false);
	}

	public static synchronized boolean getTiltedSetting() {
		// The tilted option only counts while the white frame is on: whiteframe false with tilted
		// true gives false.
		return (getBooleanValue("whiteframe", true) && getBooleanValue("tilted", true));
	}

	public static synchronized boolean getFavoritesSetting() {
		return getBooleanValue("favorites", true);
	}

	public static synchronized boolean getLocalSetting() {
		return getBooleanValue("local", true);
	}

	public static synchronized boolean getVibrateSetting() {
		return getBooleanValue("vibrate", true);
	}

	public static synchronized boolean getSoundSetting() {
		return getBooleanValue("sound", true);
	}

	public static synchronized boolean getShowInfoSetting() {
		return getBooleanValue("showinfo", true);
	}

	public static synchronized boolean getShowInfoFullSetting() {
		return getBooleanValue("showinfofull", true);
	}

	public static synchronized boolean getAccountOwnerSetting() {
		return getBooleanValue("accountsort", false);
	}

	public static synchronized boolean getSDCardSetting() {
		// The non-short-circuit & always queries the storage state; the result is true only when
		// the setting is on and external storage is mounted.
		return getBooleanValue("sdcard", true) & (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}
	
	private static int parseTheme(String item) {

		// "0" gives the dark style, "1" the light style, and any other string, such as "2", the
		// black style.
		if (item.equals("0")) {
			return R.style.GaldeTixDark;
		} 
		else if (item.equals("1")) {
			return R.style.GaldeTixLight; 
		} 
		else {
			return R.style.GaldeTixBlack;
		}
	}
}
