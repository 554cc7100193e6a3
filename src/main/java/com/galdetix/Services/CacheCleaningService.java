/*
 * Trims the app's cache, on IntentService's worker thread, to the size limit from PlatformUtils.
 * Files from every existing cache folder are sorted by CacheFiles.FILE_COMPARATOR and walked in
 * that order: each is kept if it still fits under the limit and deleted otherwise.
 */
package com.galdetix.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.galdetix.Utils.PlatformUtils;
import com.galdetix.helpers.CacheFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CacheCleaningService extends IntentService {

	public CacheCleaningService() {
		super("Cache Cleaner");
	}

	private void cleanCache() {
		// The setting is in megabytes: 10 gives 10 x 1024 x 1024 = 10485760 bytes.
		long maxCacheSize = PlatformUtils.getCacheSizeLimit() * 1024L * 1024L;
		trimToSize(maxCacheSize);
	}

	/**
	 * Trim the cache to a certain size
	 * 
	 * @param maxCacheSize
	 */
	private void trimToSize(long maxCacheSize) {

		Log.w("GaldeTix", "Cleaning the cache with a limit of " + Math.round(maxCacheSize / 1024L) + "KB"); 
		final ArrayList<File> files = new ArrayList<File>();
		
		for (File cacheFolder : CacheFiles.getCacheFolders()) {
			if (cacheFolder.exists()) {
				CacheFiles.collectFiles(cacheFolder, files, CacheFiles.FILE_FILTER);
			}
		}

		Collections.sort(files, CacheFiles.FILE_COMPARATOR);

		long curSize = 0;
		int itemsRemoved = 0;
		// Smaller files can still fit after a larger one was deleted: with a 10 MB limit and files
		// of 6, 5 and 3 MB, the 6 is kept, the 5 is deleted since 11 exceeds 10, and the 3 is kept
		// for a 9 MB total.
		for (File f : files) {
			if (f.length() + curSize > maxCacheSize) {
				f.delete();
				itemsRemoved++;
			} else {
				curSize += f.length();
			}
		}
		Log.w("GaldeTix", "Done with cleaning of the cache. The app now holds " + Math.round(curSize / 1024L) + "KB. Deleted "+itemsRemoved+" files.");

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		cleanCache();
	}

}
