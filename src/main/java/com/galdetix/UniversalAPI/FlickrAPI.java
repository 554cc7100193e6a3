/*
 * Builds signed Flickr REST requests and wraps them in FileTask downloads that cache the JSON
 * responses as files under the feed path. Authorization takes two steps: getAuthorizationUrl
 * returns a login URL signed with the app secret, and getAuthorizationTokens then exchanges the
 * returned frob for a token, nickname and user id, running its task synchronously. The later
 * request builders read the stored Flickr credentials through getToken, and they sign a request
 * only when a non-anonymous token exists. getUserIdTask must have downloaded its file before
 * getUserIdFromUsername can read the id from it.
 */
package com.galdetix.UniversalAPI;

import android.os.Handler;

import com.galdetix.Data.Credentials;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.HttpRequestFactory;
import com.galdetix.Loaders.ParamsPairs;
import com.galdetix.Utils.Crypto;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class FlickrAPI extends UniversalAPI {

	private static final String APIKEY = "YOUR_FLICKR_API_KEY";
	private static final String APISECRET = "YOUR_FLICKR_API_SECRET";

	private static final String AUTHBASEURL = "https://m.flickr.com/services/auth/";
	private static final String BASEURL = "https://api.flickr.com/services/rest/";

	/**
	 * Parses colon-separated timestamps such as 2010:05:17 14:03:22, where kk is the 1-24 hour
	 * field. All callers share this one instance, so convertDate locks on it while parsing.
	 */
	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.US);

	static {
		df.setTimeZone(TimeZone.getDefault());
	}

	@Override
	public String getAuthorizationUrl(Handler handlerProgress) {
		ParamsPairs params = new ParamsPairs();
		params.put("api_key", APIKEY);
		params.put("perms", "read");
		// This request is signed with the app secret alone, which adds api_sig; no auth_token is
		// included at this step.
		params = signParamsPairs(params);

		// The GET request is built only to get its encoded URI, and nothing is sent here.
		return HttpRequestFactory.getHttpGetRequest(AUTHBASEURL, params, null).getURI().toASCIIString();
	}

	@Override
	public Credentials getAuthorizationTokens(Credentials credentials, Handler handlerProgress) {

		Credentials result = null;

		try {
			String filename = FileHelper.getFeedPath("flickr.sessionid");

			ParamsPairs params = getDefaultParamsPairs();
			params.put("method", "flickr.auth.getToken");
			// On entry the credentials' token field holds the frob, and on success the real token
			// overwrites it, so the caller's object is both the input and the result.
			params.put("frob", credentials.getToken());
			params = signParamsPairs(params);

			HttpGet httpGet = HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);

			// reload is true, so the token exchange is always fetched fresh rather than taken from
			// an earlier sessionid file.
			FileJob job = new FileJob(httpGet, filename, "text", true);

			FileTask task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);

			// The file is read right after this call, so the download must be complete when
			// process() returns true. On failure the task status becomes lastError and the method
			// returns null.
			if (!task.process()) {
				lastError = task.getStatus();
				return null;
			}

			String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

			// Keeps only the text from the first '{' to the last '}', which drops any wrapper
			// around the JSON object. If there are no braces, indexOf gives -1, substring throws,
			// and the catch reports a parsing failure.
			int idxdeb = jsonString.indexOf("{");
			int idxfin = jsonString.lastIndexOf("}");

			jsonString = jsonString.substring(idxdeb, idxfin + 1);

			JSONObject response = new JSONObject(jsonString);

			// All three values are read before any setter runs, so a missing auth, token or user
			// key throws and leaves the credentials untouched.
			String atoken = response.getJSONObject("auth").getJSONObject("token").getString("_content");
			String nickname = response.getJSONObject("auth").getJSONObject("user").getString("username");
			String nsid = response.getJSONObject("auth").getJSONObject("user").getString("nsid");

			credentials.setToken(atoken);
			credentials.setNickname(nickname);
			credentials.setUserId(nsid);

			result = credentials;
		} catch (Exception e) {
			lastError = Status.RESULT_ERROR_PARSING_FAILED;
		}

		return result;
	}

	// ============================================================= Tasks

	@Override
	public FileTask getUserIdTask(String username, Handler handlerProgress, Handler handlerDone, boolean reload)
			throws FeedLoader.FeedLoaderException {

		FileTask result = null;

		// A task is built only for a plain name without '@' or for an address containing "@yahoo";
		// any other address returns null.
		if (username.indexOf("@") < 0 || username.indexOf("@yahoo") >= 0) {

			// getUserIdFromUsername later reads the id from this same cache file name.
			String filename = FileHelper.getFeedPath("2_" + username + "-id.json");

			HttpGet httpGet = getUserIdRequest(username);

			FileJob job = new FileJob(httpGet, filename, "text", reload);
			result = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
		}

		return result;
	}

	@Override
	public FileTask getUserContactsTask(String userid, Handler handlerProgress, Handler handlerDone) {

		HttpGet httpGetContacts = getUserContactsRequest(userid);

		String filenameContacts = FileHelper.getFeedPath("2_" + userid + "_contacts.json");

		List<FileJob> jobs = new ArrayList<FileJob>();

		jobs.add(new FileJob(httpGetContacts, filenameContacts, "text", true));

		// reload is always true here, so the contacts list is downloaded again on every call.
		FileTask task = new FileTask(jobs, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getUserAlbumsTask(String userid, int what, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		HttpGet httpGet = getUserAlbumsRequest(userid);

		String filename = FileHelper.getFeedPath("2_" + userid + ".json");

		FileJob job = new FileJob(httpGet, filename, "text", reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, what, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getAlbumPhotosTask(String userid, String albumid, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		HttpGet httpGet = getAlbumPhotosRequest(albumid);

		String filename = FileHelper.getFeedPath(albumid + ".json");

		// the photostream is always reloaded
		reload = albumid.startsWith("photostream") ? true : reload;

		FileJob job = new FileJob(httpGet, filename, "text", reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getPhotoExifsTask(String photoid, int position, Handler handlerProgress, Handler handlerDone,
			boolean reload) {
		HttpGet httpGet = getPhotoExifsRequest(photoid);

		String filename = FileHelper.getFeedPath(photoid + "-exifs.json");

		FileJob job = new FileJob(httpGet, filename, "text", reload);

		// Exif tasks use MEDIUM priority and pass the photo's position, where the album tasks pass
		// 0 or what.
		FileTask task = new FileTask(job, handlerProgress, handlerDone, position, FileTask.Priority.MEDIUM);

		return task;
	}

	@Override
	public String getUserIdFromUsername(String username) throws FeedLoader.FeedLoaderException {

		String filename = FileHelper.getFeedPath("2_" + username + "-id.json");

		try {
			String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

			// The cached text goes through TextHelper.cleanJSON before user.id is read. A missing
			// file or a missing key surfaces as FeedLoaderException.
			return new JSONObject(TextHelper.cleanJSON(jsonString)).getJSONObject("user").getString("id");
		} catch (Exception e) {
			throw new FeedLoader.FeedLoaderException(e);
		}
	}

	// ============================================================= Params Pairs

	private static ParamsPairs getDefaultParamsPairs() {
		ParamsPairs params = new ParamsPairs();

		params.put("api_key", APIKEY);
		params.put("format", "json");

		return params;
	}

	// ============================================================= Requests

	private static HttpGet getUserAlbumsRequest(String userid) {

		ParamsPairs params = getDefaultParamsPairs();
		params.put("method", "flickr.photosets.getList");
		params.put("user_id", userid);

		// auth_token and api_sig are added only when getToken returns a token; otherwise the
		// request goes out unsigned.
		params = signParamsPairs(params, getToken());

		return HttpRequestFactory.getHttpGetRequest(BASEURL, params, null);
	}

	private static HttpGet getAlbumPhotosRequest(String albumid) {

		ParamsPairs params = getDefaultParamsPairs();

		params.put("extras", "last_update,geo,url_s,url_m,url_l");
		params.put("media", "photos");

		// Photostream ids are listed with flickr.photos.getNotInSet and send no photoset_id. The
		// extras ask for the update time, geo data and three sized image URLs.
		if (!albumid.startsWith("photostream")) {
			params.put("method", "flickr.photosets.getPhotos");
			params.put("photoset_id", albumid);
		} else
			params.put("method", "flickr.photos.getNotInSet");

		params = signParamsPairs(params, getToken());

		return HttpRequestFactory.getHttpGetRequest(BASEURL, params, null);
	}

	private static HttpGet getPhotoExifsRequest(String imageid) {

		ParamsPairs params = getDefaultParamsPairs();

		params.put("method", "flickr.photos.getExif");
		params.put("photo_id", imageid);

		params = signParamsPairs(params, getToken());

		return HttpRequestFactory.getHttpGetRequest(BASEURL, params, null);
	}

	private static HttpGet getUserContactsRequest(String userid) {

		ParamsPairs params = getDefaultParamsPairs();
		// If the id is the signed-in user's own id, the private contact list is requested without
		// user_id. Any other id, including null, requests the public list for that id.
		if (userid != null && userid.equals(Preferences.getFlickrCredentials().getUserId()))
			params.put("method", "flickr.contacts.getList");
		else {
			params.put("method", "flickr.contacts.getPublicList");
			params.put("user_id", userid);
		}

		params = signParamsPairs(params, getToken());

		return HttpRequestFactory.getHttpGetRequest(BASEURL, params, null);
	}

	private static HttpGet getUserGroupsRequest(String userid) {

		ParamsPairs params = getDefaultParamsPairs();
		params.put("method", "flickr.people.getPublicGroups");
		params.put("user_id", userid);

		params = signParamsPairs(params, getToken());

		return HttpRequestFactory.getHttpGetRequest(BASEURL, params, null);
	}

	private static HttpGet getUserIdRequest(String username) {
		ParamsPairs params = getDefaultParamsPairs();

		if (username.indexOf("@yahoo") < 0) {
			// plain user name => flickr.people.findByUsername
			params.put("method", "flickr.people.findByUsername");
			params.put("username", username);
		} else {
			// Yahoo e-mail address => flickr.people.findByEmail
			params.put("method", "flickr.people.findByEmail");
			params.put("find_email", username);
		}

		params = signParamsPairs(params, getToken());

		return HttpRequestFactory.getHttpGetRequest(BASEURL, params, null);
	}

	public static String getDirectPhotoUrl(int farmid, int serverid, String photoid, String photosecret, String size) {

		String url = "http://farm" + farmid + ".static.flickr.com/" + serverid + "/" + photoid + "_" + photosecret
				+ (size != null ? "_" + size : "") + ".jpg";

		return url;
	}

	// ============================================================= Private methods

	private static String getToken() {
		Credentials credentials = Preferences.getFlickrCredentials();
		// Returns null when no credentials are stored or they are anonymous, which leaves the
		// requests that use it unsigned.
		return credentials != null && !credentials.getAnonymous() ? credentials.getToken() : null;
	}

	private static ParamsPairs signParamsPairs(ParamsPairs params) {

		// Removes the '=' and '&' separators from the rendered pairs and puts the secret in front,
		// so api_key=k&perms=read becomes secret followed by api_keykpermsread. The MD5 of that
		// text becomes api_sig, so the signature depends on the order in which
		// ParamsPairs.toString emits the pairs.
		String signatureBase = APISECRET + params.toString().replace("=", "").replace("&", "");

		String signature = Crypto.md5(signatureBase);

		params.put("api_sig", signature);

		return params;
	}

	private static ParamsPairs signParamsPairs(ParamsPairs params, String token) {

		if (token != null) {
			params.put("auth_token", token);

			params = signParamsPairs(params);
		}

		return params;
	}

	public static Date convertDate(String textdate) {
		Date mydate = null;

		try {
			// SimpleDateFormat is not thread-safe, which is why the shared instance is locked
			// during parsing. Text that cannot be parsed, or null, returns null.
			synchronized (df) {
				mydate = df.parse(textdate);
			}
		} catch (Exception e) {
		}

		return mydate;
	}

}
