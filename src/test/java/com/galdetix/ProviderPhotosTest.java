/*
 * Drives the photo screen for an album of each provider's account, with every request answered by
 * the ProviderServer from stubs, which is started once for the whole class. album() adds an
 * account to Preferences, opens its AlbumListActivity, taps the album's row and returns the intent
 * that tap starts; PhotosTest.open then turns that intent into a PhotoListActivity. The tests
 * cover the prefetch progress bar, two Wi-Fi workers running file tasks at the same time, parsing
 * an indented Picasa feed, the EXIF details of a tapped photo, the sort modes and whether the
 * choice is kept, a failed download, and the context menu of a remote photo.
 */
package com.galdetix;

import static com.galdetix.PhotosTest.contextMenu;
import static com.galdetix.PhotosTest.details;
import static com.galdetix.PhotosTest.open;
import static com.galdetix.PhotosTest.shown;
import static com.galdetix.PhotosTest.tap;
import static com.galdetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;
import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.FileTaskLoader;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.stubs.ProviderServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The photo screen on the providers' albums, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProviderPhotosTest
{
	/** Provider, user and album folder under stubs/data. */
	private static final Object[][] ALBUMS = {
		{Provider.PICASA, "alice", "Summer_Trip"}, {Provider.FLICKR, "carol", "City"}, {Provider.SMUGMUG, "frank", "Harbor"},
		{Provider.PHOTOBUCKET, "henry", "Lake"}, {Provider.FACEBOOK, "jack.smith", "Wedding"}};

	/**
	 * Shared by every test in the class: started before the first test and stopped after the last
	 * one.
	 */
	private static ProviderServer sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sServer = ProviderServer.start();
		sServer.setSystemProperties();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		sServer.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		// album() adds a new account on every call, and J26 calls it twice, so each test needs
		// this reset to start from clean state.
		TestSupport.reset();
	}

	/** The intent the album list sends when the album is tapped. */
	private static Intent album(Object[] album) throws Exception
	{
		// The user name is also used as the display name, and the returned index is what the album
		// list reads as ACCOUNT_INDEX.
		int index = Preferences.addAccount(new Account((String) album[1], (String) album[1], (Provider) album[0], false));
		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, new Intent().putExtra("ACCOUNT_INDEX", index)).setup().get();
		ListView list = (ListView) albums.findViewById(R.id.ListViewAlbum);
		// The album list fills its adapter asynchronously, so the rows can only be read once the
		// adapter is set.
		waitUntil(() -> list.getAdapter() != null);
		// Folder names use underscores where titles have spaces, so the folder Summer_Trip matches
		// the row titled "Summer Trip". Rows that are not Album items are skipped.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Album
					&& ((Album) list.getAdapter().getItem(i)).getTitle().equals(((String) album[2]).replace('_', ' ')))
				list.performItemClick(list.getChildAt(i), i, i);
		// If no row matched, nothing was started and this returns null.
		return shadowOf(albums).getNextStartedActivity();
	}

	private static int count(Object[] album)
	{
		return PhotosTest.count(new File("stubs/data/" + album[0].toString().toLowerCase() + "/" + album[1] + "/" + album[2]));
	}

	@Test
	public void J18() throws Exception
	{
		// J18: the PREFETCH extra makes the photo screen preload the album's images, and the
		// progress title shows the prefetch text as soon as the screen opens.
		PhotoListActivity activity = open(album(ALBUMS[1]).putExtra("PREFETCH", true));
		View progress = activity.findViewById(R.id.ProgressViewPhoto);
		assertEquals(activity.getString(R.string.ui_prefetching_photos), ((TextView) progress.findViewById(R.id.Progress_TitleView)).getText().toString());
		// The progress view goes away once the preload has finished.
		waitUntil(() -> progress.getVisibility() == View.GONE);
		// The bar showed the preload's percentages to the end.
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.Progress_BarView);
		assertFalse(bar.isIndeterminate());
		assertEquals(100, bar.getProgress());
		// The preload has stored both the standard and the large image file of every photo in the
		// grid.
		for (Photo photo : shown(activity))
		{
			assertTrue(photo.getImageStandard().getFile().exists());
			assertTrue(photo.getImageLarge().getFile().exists());
		}
	}

	@Test
	public void J18_downloadsRunOnBothWifiWorkers() throws Exception
	{
		TestSupport.wifi(true);
		// Two tasks that each wait for the other end only when both run at once.
		CountDownLatch running = new CountDownLatch(2);
		// Two anonymous tasks with no job and what = 0 and 1. If only one worker ran them, the
		// latch would reach zero only after the first task's own 5-second wait ran out, and the
		// await below would time out.
		for (int what = 0; what < 2; what++)
			FileTaskLoader.addFileTask(new FileTask((FileJob) null, null, null, what, FileTask.Priority.LOW)
			{
				@Override
				public void run()
				{
					running.countDown();
					// An interrupt simply ends the task.
					try { running.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
				}
			});
		assertTrue(running.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void J15_picasaFeedWithIndentsReadsAsACompactOne() throws Exception
	{
		// The test writes its own feed to the file of the task's first job, and the loader then
		// reads that file.
		FileTask task = UniversalAPI.get(Provider.PICASA).getAlbumPhotosTask("alice", "1", null, null, false);
		File feed = new File(task.getJobList().get(0).Filename);
		feed.getParentFile().mkdirs();
		// The feed has newlines and two-space indents between its elements.
		Files.write(feed.toPath(), ("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>\n"
				+ "  <updated>2011-04-02T15:16:22.000Z</updated>\n"
				+ "  <entry>\n    <title>a.jpg</title>\n    <gphoto:id>7</gphoto:id>\n  </entry>\n</feed>\n").getBytes("UTF-8"));

		PhotoSetLoader loader = PhotoSetLoader.getPhotoSetLoader(Provider.PICASA, task, null, false);
		// The loader runs synchronously on the test thread.
		loader.run();
		assertEquals(Status.RESULT_OK, loader.getStatus());
		// The epoch-millisecond value of the feed's updated timestamp, which is in UTC.
		assertEquals(new Date(1301757382000L), loader.getUpdated());
		assertEquals("a.jpg", loader.getPhotoList().get(0).getTitle());
	}

	@Test
	public void J19() throws Exception
	{
		// SmugMug, Flickr and Photobucket answer an EXIF request; Picasa's feed carries them; Facebook has none.
		for (Object[] album : ALBUMS)
		{
			// J19: for each album, the test taps the first photo, which downloads its large image
			// and fills the details text.
			PhotoListActivity activity = open(album(album));
			Photo photo = shown(activity).get(0);
			tap(activity, 0);
			File file = photo.getImageLarge().getFile();
			boolean exifs = album[0] != Provider.FACEBOOK;
			// The test waits for both the download and the expected presence or absence of the
			// "Exifs:" section, because the section can arrive after the file does.
			waitUntil(() -> file.exists() && details(activity).contains("Exifs:") == exifs);
			assertTrue(details(activity).startsWith(activity.getString(R.string.ui_exifs_title) + ":" + photo.getTitle() + "\n"));
			if (exifs)
			{
				// The camera model is read from the downloaded JPEG with metadata-extractor. The
				// details must contain it, and the failure message names the provider and the
				// details.
				String model = new ExifReader(file).extract().getDirectory(ExifDirectory.class).getString(ExifDirectory.TAG_MODEL);
				assertTrue(album[0] + details(activity), details(activity).contains(model));
			}
		}
	}

	@Test
	public void J26() throws Exception
	{
		PhotoListActivity activity = open(album(ALBUMS[0]));
		// By date (the default mode) shows the newest first; the feed lists the oldest first.
		List<Photo> byDate = shown(activity);
		// The feed order is the date order reversed. The name order compares titles without regard
		// to case.
		List<Photo> feed = new ArrayList<Photo>(byDate);
		Collections.reverse(feed);
		List<Photo> byName = new ArrayList<Photo>(byDate);
		byName.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));

		shadowOf(activity).clickMenuItem(R.id.item_menu_sortalpha);
		assertEquals(byName, shown(activity));
		shadowOf(activity).clickMenuItem(R.id.item_menu_defaultsort);
		assertEquals(feed, shown(activity));
		// The choice is kept for the next time.
		assertEquals(feed, shown(open(album(ALBUMS[0]))));
		// The first activity is still open, and switching it back restores the newest-first order.
		shadowOf(activity).clickMenuItem(R.id.item_menu_sortdate);
		assertEquals(byDate, shown(activity));
	}

	@Test
	public void failedPhotoDownloadSaysSo() throws Exception
	{
		PhotoListActivity activity = open(album(ALBUMS[1]));
		Photo photo = shown(activity).get(0);
		// The server does not serve this path, so the download fails.
		photo.getImageLarge().setUrl("http://farm1.static.flickr.com/missing.jpg");
		tap(activity, 0);
		waitUntil(() -> activity.getString(R.string.msg_could_not_load_photo).equals(ShadowToast.getTextOfLatestToast()));
		// The failed download leaves no partial file behind.
		assertFalse(photo.getImageLarge().getFile().exists());
	}

	@Test
	public void onlyLocalPhotosCanBeDeleted() throws Exception
	{
		PhotoListActivity activity = open(album(ALBUMS[1]));
		// Photos from a provider are not local, so the menu offers no delete item but still offers
		// the account thumbnail item.
		List<Integer> items = contextMenu(activity, 0, 0);
		assertFalse(items.contains(R.id.item_menu_delete_photo));
		assertTrue(items.contains(R.id.item_menu_set_account_thumbnail));
	}
}
