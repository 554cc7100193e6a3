/*
 * Checks the query strings that the Flickr and Photobucket back ends build for a logged-in user's
 * album list. Each test stores credentials in Preferences, asks UniversalAPI for a task and reads
 * the request URI of the task's first job. The Flickr URL is compared with a fixed string that
 * carries an MD5 api_sig. For Photobucket, the test recomputes the OAuth HMAC-SHA1 signature from
 * the sorted parameters, and it checks that two requests made in the same second carry different
 * nonces.
 */
package com.galdetix.UniversalAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import com.galdetix.Data.Credentials;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.Preferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The signed requests that a logged-in user's album list sends. */
@RunWith(RobolectricTestRunner.class)
public class RequestSigningTest {

	private static Credentials loggedIn(Provider provider, String token, String secret) {
		// Every test uses this fixed user id; the credentials are marked as not anonymous, which
		// is the logged-in case these requests are built for.
		Credentials credentials = new Credentials(provider, "12345@N01");
		credentials.setToken(token);
		credentials.setSecret(secret);
		credentials.setAnonymous(false);
		return credentials;
	}

	@Test
	public void flickrParametersAreSortedUnencodedAndSignedWithMd5() {
		Preferences.setFlickrCredentials(loggedIn(Provider.FLICKR, "72157-abcdef", null));

		FileTask task = UniversalAPI.get(Provider.FLICKR).getUserAlbumsTask("12345@N01", -1, null, null, false);

		// api_sig = md5(secret + names and values in name order), computed with md5sum
		assertEquals("https://api.flickr.com/services/rest/?api_key=YOUR_FLICKR_API_KEY"
				+ "&api_sig=730593b23667f8ee97b0ad869c946914&auth_token=72157-abcdef&format=json"
				+ "&method=flickr.photosets.getList&user_id=12345@N01",
				task.getJobList().get(0).Request.getURI().toString());
	}

	@Test
	public void photobucketCarriesAnOAuthHmacSha1SignatureOfTheSortedParameters() throws Exception {
		Preferences.setPhotobucketCredentials(loggedIn(Provider.PHOTOBUCKET, "tok.en", "token/secret"));

		FileTask task = UniversalAPI.get(Provider.PHOTOBUCKET).getUserAlbumsTask("jdoe", -1, null, null, false);
		// The raw query keeps each value in its encoded form, the form that goes into the
		// signature base.
		String query = task.getJobList().get(0).Request.getURI().getRawQuery();

		List<String> names = new ArrayList<String>();
		StringBuilder signed = new StringBuilder();
		String signature = null;
		// Names are kept in the order they are sent; every pair except oauth_signature is joined
		// back with "&" to rebuild the signed parameter string.
		for (String pair : query.split("&")) {
			String name = pair.substring(0, pair.indexOf('='));
			names.add(name);
			if (name.equals("oauth_signature"))
				signature = pair.substring(name.length() + 1);
			else
				signed.append(signed.length() > 0 ? "&" : "").append(pair);
		}
		// This order is alphabetical, which shows the parameters are sorted before they are signed
		// and sent.
		assertEquals("[format, media, oauth_consumer_key, oauth_nonce, oauth_signature, oauth_signature_method, "
				+ "oauth_timestamp, oauth_token, oauth_version, recurse, view]", names.toString());

		// The OAuth base string is the method, the encoded URL and the encoded parameter string,
		// joined by "&".
		String base = "GET&" + URLEncoder.encode("http://api.photobucket.com/album/jdoe", "UTF-8") + "&"
				+ URLEncoder.encode(signed.toString(), "UTF-8");
		Mac mac = Mac.getInstance("HmacSHA1");
		// The HMAC key is the consumer secret and the token secret joined by "&", as OAuth 1.0
		// defines it.
		mac.init(new SecretKeySpec("YOUR_PHOTOBUCKET_CONSUMER_SECRET&token/secret".getBytes("UTF-8"), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));

		// The Base64 signature is URL-encoded once more in the query, so the expected value is
		// encoded the same way.
		assertEquals(URLEncoder.encode(expected, "UTF-8"), signature);
	}

	@Test
	public void photobucketRequestsOfTheSameSecondCarryTheirOwnNonces() {
		Preferences.setPhotobucketCredentials(loggedIn(Provider.PHOTOBUCKET, "tok.en", "token/secret"));

		Uri albums, exifs;
		// The loop repeats until both requests share a timestamp, so differing nonces cannot come
		// only from different seconds.
		do {
			albums = request(UniversalAPI.get(Provider.PHOTOBUCKET).getUserAlbumsTask("jdoe", -1, null, null, false));
			exifs = request(UniversalAPI.get(Provider.PHOTOBUCKET).getPhotoExifsTask("photo.jpg", 0, null, null, false));
		} while (!albums.getQueryParameter("oauth_timestamp").equals(exifs.getQueryParameter("oauth_timestamp")));

		assertNotEquals(albums.getQueryParameter("oauth_nonce"), exifs.getQueryParameter("oauth_nonce"));
	}

	private static Uri request(FileTask task) {
		return Uri.parse(task.getJobList().get(0).Request.getURI().toString());
	}

}
