/*
 * Serves the same task interface for files on the device without any network request. Each FileJob
 * gets a null request and the caller's user, album or photo id as its file path. The authorization
 * methods and the user-id lookups all return null.
 */
package com.galdetix.UniversalAPI;

import android.os.Handler;

import com.galdetix.Data.Credentials;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LocalAPI extends UniversalAPI {

	public static final String ROOT = "/sdcard/";

	/**
	 * Uses the default locale; convertDate locks on it because all callers share the instance.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");

	static {
		df.setTimeZone(TimeZone.getDefault());
	}

	@Override
	public String getAuthorizationUrl(Handler handlerProgress) {
		return null;
	}

	@Override
	public Credentials getAuthorizationTokens(Credentials credentials, Handler handlerProgress) {
		return null;
	}

	@Override
	public FileTask getUserIdTask(String username, android.os.Handler handlerProgress, android.os.Handler handlerDone,
			boolean reload) throws FeedLoader.FeedLoaderException {
		return null;
	}

	@Override
	public FileTask getUserAlbumsTask(String userid, int position, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		// The user id itself is the path to read, with no request and no type.
		FileJob job = new FileJob(null, userid, null, reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, position, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getUserContactsTask(String userid, Handler handlerProgress, Handler handlerDone) {

		// The contacts job carries no request, path or type, and its reload flag is false.
		FileJob job = new FileJob(null, null, null, false);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getAlbumPhotosTask(String userid, String albumid, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		// reload is always true here, whatever the caller passes in.
		FileJob job = new FileJob(null, albumid, null, true);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

		return task;

	}

	@Override
	public FileTask getPhotoExifsTask(String photoid, int position, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		// Uses HIGH priority, where the network APIs give exif tasks MEDIUM.
		FileJob job = new FileJob(null, photoid, null, reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, position, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public String getUserIdFromUsername(String username) throws FeedLoader.FeedLoaderException {
		return null;
	}

	public static Date convertDate(String textdate) {
		Date mydate = null;

		try {
			synchronized (df) {
				// Returns null when the text does not match yyyy:MM:dd kk:mm:ss.
				mydate = df.parse(textdate);
			}
		} catch (Exception e) {
		}

		return mydate;
	}

}
