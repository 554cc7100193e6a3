/*
 * Calls the Photobucket REST API with OAuth 1.0 HMAC-SHA1 signing, where oAuthParamsPairs adds the
 * consumer key, timestamp, nonce and signature to any parameter set. Authorization runs in two
 * synchronous steps that share the photobucket.token file: getAuthorizationUrl fetches a request
 * token and builds the login URL, then getAuthorizationTokens exchanges it for an access token and
 * secret. The task builders URL-encode the name or id into the resource path and cache the
 * responses. signParamsPairs signs with the user's stored token when one is available.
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

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class PhotobucketAPI extends UniversalAPI {

	private static final String APIKEY = "YOUR_PHOTOBUCKET_CONSUMER_KEY";
	private static final String APISECRET = "YOUR_PHOTOBUCKET_CONSUMER_SECRET";

	private static final String AUTHURL = "http://photobucket.com/apilogin/login";
	private static final String BASEURL = "http://api.photobucket.com/";

	private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);

	static {
		df.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * A single shared generator supplies the random part of each nonce.
	 */
	private static final Random nonceGenerator = new Random();

	// ============================================================= Common methods

	private static ParamsPairs getStandardParams() {

		ParamsPairs params = new ParamsPairs();

		params.put("format", "json");

		return params;
	}

	private static ParamsPairs oAuthParamsPairs(String method, String uri, ParamsPairs params, String oauthtokensecret) {
		// The timestamp is in whole seconds, so 1274097802000 ms becomes 1274097802.
		Long timeStampLong = (new Date()).getTime() / 1000;
		params.put("oauth_consumer_key", APIKEY);
		params.put("oauth_timestamp", timeStampLong.longValue());
		// The nonce is the MD5 of the timestamp text followed by a random long, so two requests
		// made in the same second still get different nonces.
		params.put("oauth_nonce", Crypto.md5(timeStampLong.toString() + nonceGenerator.nextLong()));
		params.put("oauth_version", "1.0");
		params.put("oauth_signature_method", "HMAC-SHA1");

		// The oauth_* fields are added before this base string is built, so the signature covers
		// them, while oauth_signature itself is added afterwards. The base string is the method,
		// the encoded URL and the encoded parameter string, joined by '&'.
		String signatureBase = method + "&" + URLEncoder.encode(BASEURL + uri) + "&"
				+ URLEncoder.encode(params.toString());
		// The key is the consumer secret, then '&', then the token secret, so with no token it is
		// just the secret followed by '&'.
		String signatureKey = APISECRET + "&" + (oauthtokensecret != null ? oauthtokensecret : "");

		params.put("oauth_signature", URLEncoder.encode(Crypto.sha1(signatureBase, signatureKey)));

		return params;
	}

	// ============================================================= Authorization process

	@Override
	public Credentials getAuthorizationTokens(Credentials credentials, Handler handlerProgress) {

		Credentials result = null;

		try {
			String uri = "login/access";

			String filename = FileHelper.getFeedPath("photobucket.token");

			ParamsPairs params = getStandardParams();
			// The credentials arrive holding the request token and its secret from the login step,
			// and that secret signs this exchange.
			params.put("oauth_token", credentials.getToken());

			params = oAuthParamsPairs("POST", uri, params, credentials.getSecret());

			HttpPost httpPost = HttpRequestFactory.getHttpPostRequest(BASEURL + uri, null, params, null);

			FileJob job = new FileJob(httpPost, filename, "text", true);

			FileTask task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);

			if (!task.process()) {
				lastError = task.getStatus();
				return null;
			}

			String formEncoded = FileHelper.inputFileAsString(FileHelper.getFile(filename));

			// The response is form-encoded rather than JSON, so ParamsPairs splits it into name
			// and value pairs.
			ParamsPairs extras = new ParamsPairs(formEncoded);

			credentials.setToken(extras.get("oauth_token"));
			credentials.setSecret(extras.get("oauth_token_secret"));
			// username fills both the user id and the nickname, and subdomain is stored as extras.
			// A key that is absent leaves its field as it was.
			if (extras.containsKey("username"))
				credentials.setUserId(extras.get("username"));
			if (extras.containsKey("username"))
				credentials.setNickname(extras.get("username"));
			if (extras.containsKey("subdomain"))
				credentials.setExtras(extras.get("subdomain"));

			result = credentials;

		} catch (Exception e) {
			// Any failure while reading or parsing the file records a parsing error and returns
			// null.
			lastError = Status.RESULT_ERROR_PARSING_FAILED;
		}

		return result;
	}

	@Override
	public String getAuthorizationUrl(Handler handlerProgress) {

		String uri = "login/request";
		String authUrl = null;

		String filename = FileHelper.getFeedPath("photobucket.token");

		ParamsPairs params = new ParamsPairs();

		// Signed with the consumer secret only, since no token exists yet at this step.
		params = oAuthParamsPairs("POST", uri, params, null);

		HttpPost httpPost = HttpRequestFactory.getHttpPostRequest(BASEURL + uri, null, params, null);

		FileJob job = new FileJob(httpPost, filename, "text", true);

		FileTask task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);

		// Downloads the request token synchronously; on failure it records the task status and
		// returns null.
		if (!task.process()) {
			lastError = task.getStatus();
			return null;
		}

		try {

			String formEncoded = FileHelper.inputFileAsString(FileHelper.getFile(filename));

			ParamsPairs extras = new ParamsPairs(formEncoded);

			params = getStandardParams();
			// The login URL carries the request token and passes the token secret as the extra
			// parameter.
			params.put("oauth_token", extras.get("oauth_token"));
			params.put("extra", extras.get("oauth_token_secret"));

			HttpGet httpGet = HttpRequestFactory.getHttpGetZipRequest(AUTHURL, params, null);

			// Only the URI of this GET is used, and nothing is sent.
			authUrl = httpGet.getURI().toASCIIString();

		} catch (Exception e) {
			lastError = Status.RESULT_ERROR_PARSING_FAILED;
		}

		return authUrl;
	}

	// ============================================================= Tasks

	@Override
	public FileTask getUserContactsTask(String username, Handler handlerProgress, Handler handlerDone) {
		// The name is URL-encoded for the request path, while the cache file name keeps it
		// unencoded.
		HttpGet httpGet = getUserContactsRequest(URLEncoder.encode(username));

		String filename = FileHelper.getFeedPath("5_" + username + "_contacts.json");

		FileJob job = new FileJob(httpGet, filename, "json", true);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getUserAlbumsTask(String username, int what, Handler handlerProgress, Handler handlerDone,
			boolean reload) {
		HttpGet httpGet = getUserAlbumsRequest(URLEncoder.encode(username));

		String filename = FileHelper.getFeedPath("5_" + username + ".json");

		FileJob job = new FileJob(httpGet, filename, "json", reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, what, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getAlbumPhotosTask(String userid, String albumid, Handler handlerProgress, Handler handlerDone,
			boolean reload) {

		HttpGet httpGet = getAlbumPhotosRequest(URLEncoder.encode(albumid));

		String filename = FileHelper.getFeedPath(albumid + ".json");

		FileJob job = new FileJob(httpGet, filename, "json", reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

		return task;
	}

	@Override
	public FileTask getPhotoExifsTask(String photoid, int position, Handler handlerProgress, Handler handlerDone,
			boolean reload) {
		HttpGet httpGet = getPhotoExifsRequest(URLEncoder.encode(photoid));

		String filename = FileHelper.getFeedPath(photoid + "-exifs.json");

		FileJob job = new FileJob(httpGet, filename, "json", reload);

		FileTask task = new FileTask(job, handlerProgress, handlerDone, position, FileTask.Priority.MEDIUM);

		return task;
	}

	@Override
	public FileTask getUserIdTask(String username, Handler handlerProgress, Handler handlerDone, boolean reload)
			throws FeedLoader.FeedLoaderException {
		return null;
	}

	@Override
	public String getUserIdFromUsername(String username) throws FeedLoader.FeedLoaderException {
		return null;
	}

	// ============================================================= Requests

	private static ParamsPairs signParamsPairs(String method, String uri, ParamsPairs params) {

		try {
			Credentials credentials = Preferences.getPhotobucketCredentials();

			// Signing with the user's token needs non-anonymous credentials with both a token and
			// a secret; otherwise the request is signed with the consumer key alone.
			if (!credentials.getAnonymous() && credentials.getToken() != null && credentials.getSecret() != null) {

				params.put("oauth_token", credentials.getToken());

				params = oAuthParamsPairs(method, uri, params, credentials.getSecret());

			} else
				params = oAuthParamsPairs(method, uri, params, null);

		} catch (Exception e) {
			// no authentication
		}

		// If reading the credentials throws, for example when none are stored, the params come
		// back without OAuth fields.
		return params;
	}

	private static HttpGet getUserContactsRequest(String username) {

		String uri = "user/" + username + "/following/people";

		ParamsPairs params = getStandardParams();

		params = signParamsPairs("GET", uri, params);

		return HttpRequestFactory.getHttpGetZipRequest(BASEURL + uri, params, null);
	}

	private static HttpGet getUserAlbumsRequest(String username) {

		String uri = "album/" + username;

		ParamsPairs params = getStandardParams();
		// The album tree is requested recursively in flat view with media=none.
		params.put("recurse", "true");
		params.put("view", "flat");
		params.put("media", "none");

		params = signParamsPairs("GET", uri, params);

		return HttpRequestFactory.getHttpGetZipRequest(BASEURL + uri, params, null);
	}

	private static HttpGet getAlbumPhotosRequest(String albumid) {

		String uri = "album/" + albumid;

		ParamsPairs params = getStandardParams();
		// recurse=false and media=images restrict the listing to this album's images.
		params.put("recurse", "false");
		params.put("media", "images");

		params = signParamsPairs("GET", uri, params);

		return HttpRequestFactory.getHttpGetZipRequest(BASEURL + uri, params, null);
	}

	private static HttpGet getPhotoExifsRequest(String imageid) {

		// The exif data comes from the media item's meta resource.
		String uri = "media/" + imageid + "/meta";

		ParamsPairs params = getStandardParams();

		params = signParamsPairs("GET", uri, params);

		return HttpRequestFactory.getHttpGetZipRequest(BASEURL + uri, params, null);
	}

	public static Date convertDate(String textdate) {
		Date mydate = null;

		try {
			synchronized (df) {
				// Parses dash-separated dates such as 2010-05-17 14:03:22 and returns null on
				// failure.
				mydate = df.parse(textdate);
			}
		} catch (Exception e) {
		}

		return mydate;
	}

}
