/*
 * Builds a picture tree in a temporary folder and runs the Local album-set loader over it with a
 * cache path. It then compares the folders that the loader reports, each with its image count. The
 * tree mixes real album folders with an excluded folder, a folder holding .nomedia, a dot-prefixed
 * folder and a folder holding only a text file, so each scan rule shows in the expected list.
 * Results are compared as sorted relative paths, so the scan order does not matter.
 */
package com.galdetix.Loaders;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.Provider;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local folder scan, run as AlbumListActivity runs it for a Local account. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumSetLoaderTest {

	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private File root;
	private Account account;

	@Before
	public void setUp() throws Exception {
		Helper.initialize(RuntimeEnvironment.getApplication());
		// Every album id is an absolute path under this root, which relativePaths relies on when
		// it cuts off the root prefix.
		root = temporary.newFolder("pictures");
		picture("holiday/a.jpg");
		// The file holds JPEG data whatever its name, because picture always writes "jpg". It
		// still counts, so the upper-case extension is accepted.
		picture("holiday/b.PNG");
		picture("holiday/deeper/c.jpeg");
		picture("ignored/d.jpg");
		picture("ignored/below/e.jpg");
		picture("private/f.jpg");
		picture("private/sub/g.jpg");
		// An empty .nomedia file is enough to mark the folder; with the default setting, its
		// subfolder drops out too.
		new File(root, "private/.nomedia").createNewFile();
		picture(".thumbnails/h.jpg");
		new File(root, "documents").mkdirs();
		new File(root, "documents/notes.txt").createNewFile();
		// The excluded path is absolute. Its subfolder "below" is missing from the results as
		// well.
		Preferences.excludeFolder(new File(root, "ignored").getAbsolutePath());

		account = new Account();
		account.setProvider(Provider.LOCAL);
		account.setUserName(root.getAbsolutePath());
	}

	private void picture(String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		// Each image is a 4x4 RGB picture written by ImageIO, so every listed file is a decodable
		// image.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private AlbumSetLoader scan() {
		// The last argument is true here but false in the Facebook test. The same account fields
		// feed both the task and the cache path, so a second account with the same user name finds
		// this cache file.
		FileTask task = UniversalAPI.get(Provider.LOCAL).getUserAlbumsTask(account.getUserId(), -1, null, null, true);
		AlbumSetLoader loader = AlbumSetLoader.getAlbumSetLoader(Provider.LOCAL, task,
				FileHelper.getFeedPath(account.getFileName("bin")), true);
		loader.run();
		// Each scan helper call asserts success, so a failed scan stops the test here rather than
		// at a list comparison.
		assertEquals(Status.RESULT_OK, loader.getStatus());
		return loader;
	}

	private String relativePaths(List<Album> albums) {
		TreeSet<String> paths = new TreeSet<String>();
		for (Album album : albums) {
			// Each entry is "relative path:count". The TreeSet sorts "/holiday/deeper:1" before
			// "/holiday:2" because '/' sorts below ':'.
			paths.add(album.getId().substring(root.getAbsolutePath().length()) + ":" + album.getNumPhotos());
		}
		return paths.toString();
	}

	@Test
	public void foldersWithImagesBecomeAlbumsExceptIgnoredHiddenAndNomediaOnes() {
		List<Album> albums = scan().getAlbumList();

		assertEquals("[/holiday/deeper:1, /holiday:2]", relativePaths(albums));
		for (Album album : albums) {
			// the cover is the image file itself, not a copy in the cache
			assertEquals(album.getId(), album.getThumbnail().getFile().getParent());
		}
		// the search reads the same list back from the cache file named after the folder path
		account = new Account();
		account.setProvider(Provider.LOCAL);
		account.setUserName(root.getAbsolutePath());
		// A fresh Account holds nothing in memory, so this list can only come from the cache file
		// that the scan wrote.
		assertEquals("[/holiday/deeper:1, /holiday:2]", relativePaths(account.getAlbumsFromCache()));
	}

	@Test
	public void nomediaFoldersAreScannedWhenTheSettingIsOff() {
		// commit is synchronous, so the scan that follows sees "nomedia" switched off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("nomedia", false).commit();

		// With the setting off, private gives f.jpg and private/sub gives g.jpg. The hidden and
		// excluded folders stay out.
		assertEquals("[/holiday/deeper:1, /holiday:2, /private/sub:1, /private:1]", relativePaths(scan().getAlbumList()));
	}

}
