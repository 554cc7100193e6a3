/*
 * Talks to the Facebook Graph API: builds the login dialog URL, exchanges the dialog's code for an
 * access token and then asks "me" to fill the user id and name, and builds FileTasks that download
 * a user's id, friends, albums and an album's photos into cache files. getGraphRequest adds the
 * saved token whenever the stored credentials are not anonymous. The authorization methods report
 * failure by setting lastError and returning null.
 */
package com.galdetix.UniversalAPI;

import android.net.Uri;
import android.os.Handler;

import com.galdetix.Data.Credentials;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.HttpRequestFactory;
import com.galdetix.Loaders.ParamsPairs;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * Implements the UniversalAPI interface using the Facebook Graph API
 */
public class FacebookAPI extends UniversalAPI {

	private static final String APPID = "YOUR_FACEBOOK_APP_ID";
	private static final String APPSECRET = "YOUR_FACEBOOK_APP_SECRET";

	private static final String AUTHBASEURL = "https://www.facebook.com/dialog/oauth";
	private static final String BASEURL = "https://graph.facebook.com/";
	// WebViewActivity stops at this address and hands it to LoginActivity, which reads "code".
	private static final String REDIRECTURL = "http://com.galdetix/facebook";

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared, so convertDate locks it;
	 * the Z pattern expects offsets such as "+0000".
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	@Override
	public String getAuthorizationUrl(Handler handlerProgress) {
		ParamsPairs params = new ParamsPairs();
		params.put("client_id", APPID);
		params.put("display", "touch");
		// ParamsPairs' toString does no encoding, so values are encoded here; the token exchange
		// sends the same redirect URI, encoded the same way.
		params.put("redirect_uri", URLEncoder.encode(REDIRECTURL));
		params.put("scope", "user_photos,friends_photos");

		return HttpRequestFactory.getHttpGetRequest(AUTHBASEURL, params, null).getURI().toASCIIString();
	}

	@Override
	public Credentials getAuthorizationTokens(Credentials credentials, Handler handlerProgress) {

		Credentials result = null;

		try {
			// the code from the login page is exchanged for an access token
			String filename = FileHelper.getFeedPath("facebook.token");

			// The code received from the login page goes in credentials' token field and is
			// replaced there by the access token below.
			ParamsPairs params = new ParamsPairs();
			params.put("client_id", APPID);
			params.put("client_secret", APPSECRET);
			params.put("code", URLEncoder.encode(credentials.getToken()));
			params.put("redirect_uri", URLEncoder.encode(REDIRECTURL));

			HttpGet httpGet = HttpRequestFactory.getHttpGetZipRequest(BASEURL + "oauth/access_token", params, null);

			// The last FileJob argument is where the task methods pass reload; true fetches the
			// answer again on every login.
			FileTask task = new FileTask(new FileJob(httpGet, filename, "", true), handlerProgress, null, 0,
					FileTask.Priority.HIGH);

			// process() runs the download here, so the file can be read right after it returns
			// true.
			if (!task.process()) {
				lastError = task.getStatus();
				return null;
			}

			// The answer is form-encoded, e.g. "access_token=abc&expires=5183999" gives token
			// "abc"; with no such key the token becomes null.
			ParamsPairs answer = new ParamsPairs(FileHelper.inputFileAsString(FileHelper.getFile(filename)));
			credentials.setToken(answer.get("access_token"));

			// then who the token belongs to
			filename = FileHelper.getFeedPath("facebook.me");

			params = new ParamsPairs();
			params.put("access_token", URLEncoder.encode(credentials.getToken()));

			httpGet = HttpRequestFactory.getHttpGetRequest(BASEURL + "me", params, null);

			task = new FileTask(new FileJob(httpGet, filename, "", true), handlerProgress, null, 0,
					FileTask.Priority.HIGH);

			if (!task.process()) {
				lastError = task.getStatus();
				return null;
			}

			JSONObject me = new JSONObject(TextHelper.cleanJSON(FileHelper.inputFileAsString(FileHelper.getFile(filename))));

			credentials.setUserId(me.getString("id"));
			credentials.setNickname(me.getString("name"));

			result = credentials;
		} catch (Exception e) {
			// Any exception, such as a "me" answer without id or name, ends here; credentials may
			// already hold the new token even though null is returned.
			lastError = Status.RESULT_ERROR_PARSING_FAILED;
		}

		return result;
	}

	// ============================================================= Tasks

	@Override
	public FileTask getUserIdTask(String username, Handler handlerProgress, Handler handlerDone, boolean reload)
			throws FeedLoader.FeedLoaderException {

		// getUserIdFromUsername reads this same file, so this task must have run first.
		String filename = FileHelper.getFeedPath("3_" + username + "-id.json");

		FileJob job = new FileJob(getGraphRequest(username, null), filename, "", reload);

		return new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
	}

	@Override
	public String getUserIdFromUsername(String username) throws FeedLoader.FeedLoaderException {

		String filename = FileHelper.getFeedPath("3_" + username + "-id.json");

		try {
			String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

			// A missing file or an answer without "id" becomes a FeedLoaderException.
			return new JSONObject(TextHelper.cleanJSON(jsonString)).getString("id");
		} catch (Exception e) {
			throw new FeedLoader.FeedLoaderException(e);
		}
	}

	@Override
	public FileTask getUserContactsTask(String userid, Handler handlerProgress, Handler handlerDone) {

		String filename = FileHelper.getFeedPath("3_" + userid + "_contacts.json");

		// The friends list is always downloaded again, with no reload choice.
		FileJob job = new FileJob(getGraphRequest(userid, "friends"), filename, "", true);

		return new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
	}

	@Override
	public FileTask getUserAlbumsTask(String userid, int what, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		String filename = FileHelper.getFeedPath("3_" + userid + ".json");

		FileJob job = new FileJob(getGraphRequest(userid, "albums"), filename, "", reload);

		// Only the albums task passes the caller's what on to the done handler; the other tasks
		// use 0.
		return new FileTask(job, handlerProgress, handlerDone, what, FileTask.Priority.HIGH);
	}

	@Override
	public FileTask getAlbumPhotosTask(String userid, String albumid, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		String filename = FileHelper.getFeedPath("3_" + albumid + ".json");

		FileJob job = new FileJob(getGraphRequest(albumid, "photos"), filename, "", reload);

		return new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
	}

	@Override
	public FileTask getPhotoExifsTask(String photoid, int position, Handler handlerProgress, Handler handlerDone,
			boolean reload) {
		// The Graph API gives no EXIF data
		return null;
	}

	// ============================================================= Requests

	/** GET https://graph.facebook.com/{id}[/{connection}], with the user's token when logged in. */
	private static HttpGet getGraphRequest(String id, String connection) {

		ParamsPairs params = null;

		// Without credentials, or with anonymous ones, the request goes out with no parameters at
		// all.
		String token = getToken();
		if (token != null) {
			params = new ParamsPairs();
			params.put("access_token", URLEncoder.encode(token));
		}

		// Example: id "123" and connection "albums" give graph.facebook.com/123/albums plus the
		// token; the id is URI-encoded, the connection is appended as it is.
		return HttpRequestFactory.getHttpGetRequest(BASEURL + Uri.encode(id) + (connection != null ? "/" + connection : ""),
				params, null);
	}

	public static String getDirectAlbumThumbUrl(String albumid, String type) {

		String token = getToken();

		// Example: album "42" and type "small" give graph.facebook.com/42/picture?type=small,
		// followed by the token when one is available.
		return BASEURL + albumid + "/picture?type=" + type
				+ (token != null ? "&access_token=" + URLEncoder.encode(token) : "");
	}

	// ============================================================= Private methods

	private static String getToken() {
		Credentials credentials = Preferences.getFacebookCredentials();
		return credentials != null && !credentials.getAnonymous() ? credentials.getToken() : null;
	}

	public static Date convertDate(String textdate) {
		Date mydate = null;

		try {
			synchronized (df) {
				// A text that does not parse, or a null one, leaves mydate null, so callers get
				// null rather than an exception.
				mydate = df.parse(textdate);
			}
		} catch (Exception e) {
		}

		return mydate;
	}

}
