/*
 * Writes a Graph API album feed straight into the file that the Facebook album task names, runs
 * the album-set loader on it on the test thread, and checks the parsed list. The credentials go
 * into Preferences before the task is built, and the expected cover URL carries their token. Of
 * the three albums written, only the first is expected back: the second has no count and the
 * third's id equals the user's id.
 */
package com.galdetix.Loaders;

import static org.junit.Assert.assertEquals;

import com.galdetix.Data.Album;
import com.galdetix.Data.Credentials;
import com.galdetix.Data.Provider;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Graph API album list already in the feed cache, read as AlbumListActivity reads it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAlbumSetLoaderTest {

	@Test
	public void albumsGetTheirDatesAndATokenCoverAndEmptyOrProfileAlbumsAreDropped() throws Exception {
		Helper.initialize(RuntimeEnvironment.getApplication());
		Credentials credentials = new Credentials(Provider.FACEBOOK, "1001");
		credentials.setToken("AAA|tok");
		credentials.setAnonymous(false);
		Preferences.setFacebookCredentials(credentials);

		FileTask task = UniversalAPI.get(Provider.FACEBOOK).getUserAlbumsTask("1001", -1, null, null, false);
		// The first job's Filename is the path the loader reads the feed from. Its parent folders
		// may not exist yet in a fresh test environment, which is why mkdirs is called before the
		// write.
		File feed = new File(task.getJobList().get(0).Filename);
		feed.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(feed);
		out.write(("{\"data\":["
				+ "{\"id\":\"2001\",\"from\":{\"id\":\"1001\"},\"name\":\"Trip\",\"count\":3,"
				+ "\"updated_time\":\"2011-04-02T15:16:22+0000\",\"created_time\":\"2011-04-01T08:00:00+0200\"},"
				+ "{\"id\":\"2002\",\"from\":{\"id\":\"1001\"},\"name\":\"No count\"},"
				+ "{\"id\":\"1001\",\"from\":{\"id\":\"1001\"},\"name\":\"Profile\",\"count\":5}]}").getBytes("UTF-8"));
		out.close();

		// no cache file: the fresh feed file is parsed without a download
		AlbumSetLoader loader = AlbumSetLoader.getAlbumSetLoader(Provider.FACEBOOK, task, null, false);
		// run is called directly, so parsing finishes before the status is read and no background
		// thread is involved.
		loader.run();

		assertEquals(Status.RESULT_OK, loader.getStatus());
		List<Album> albums = loader.getAlbumList();
		// Only the album that has a count and whose id differs from the credentials' user id is
		// kept.
		assertEquals(1, albums.size());
		Album album = albums.get(0);
		assertEquals("Trip", album.getTitle());
		// The updated time is already in UTC, while the created time's +0200 offset is applied, so
		// its 08:00 becomes 06:00 UTC. Both expected millisecond values encode this.
		assertEquals(new Date(1301757382000L), album.getUpdated());
		assertEquals(new Date(1301637600000L), album.getCreated());
		// The cover is built from the album id, not from the feed. The token is URL-encoded, so
		// its '|' becomes %7C.
		assertEquals("https://graph.facebook.com/2001/picture?type=album&access_token=AAA%7Ctok",
				album.getThumbnail().getUrl());
	}

}
