/*
 * Robolectric tests of the album screen (AlbumListActivity) for a Local account whose folder is
 * the test's "photos" folder. albums() builds the screen from an intent and waits until the list
 * has an adapter or the screen has finished. shown() keeps only the Album items, so header rows
 * drop out. folders() gives the folder names in case-insensitive order to compare with the shown
 * titles. Tests steer date orders and the highlight star by setting folder modification times, and
 * reopen the screen to check what it kept.
 */
package com.galdetix;

import static com.galdetix.TestSupport.contextMenu;
import static com.galdetix.TestSupport.titles;
import static com.galdetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.HeaderItem;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.HeaderHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Widgets.BasePhotoView;
import com.galdetix.Widgets.ThumbnailListItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The album list of a Local account (AlbumListActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest
{
	private File mPhotos;
	private int mIndex;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		mPhotos = TestSupport.photoFolder("photos");
		// This index goes into every intent as ACCOUNT_INDEX.
		mIndex = Preferences.addAccount(new Account(mPhotos.getAbsolutePath(), "Mine", Provider.LOCAL, false));
	}

	/** Opens the account's albums as the account list does, and waits for them. */
	private AlbumListActivity albums(Intent intent) throws Exception
	{
		AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ListViewAlbum);
		// An account with no albums finishes the screen instead of setting an adapter, so either
		// outcome ends the wait.
		waitUntil(() -> list.getAdapter() != null || activity.isFinishing());
		return activity;
	}

	private AlbumListActivity albums() throws Exception
	{
		// REFRESH false lets the screen use the list kept from an earlier load.
		return albums(new Intent().putExtra("ACCOUNT_INDEX", mIndex).putExtra("REFRESH", false));
	}

	private static ListView list(AlbumListActivity activity)
	{
		return (ListView) activity.findViewById(R.id.ListViewAlbum);
	}

	private static List<Album> shown(AlbumListActivity activity)
	{
		List<Album> albums = new ArrayList<Album>();
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Album) albums.add((Album) adapter.getItem(i));
		return albums;
	}

	private String[] folders()
	{
		String[] names = mPhotos.list();
		// Each entry of the folder counts as one album; sorting by name lets tests pick the first
		// and last titles.
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	@Test
	public void J10() throws Exception
	{
		// Twelve albums or more get headers.
		for (int i = 0; i < 10; i++)
			Files.copy(TestSupport.aPhoto(mPhotos).toPath(), Files.createDirectories(new File(mPhotos, "More" + i).toPath()).resolve("a.jpg"));
		// The ten new folders plus those already in "photos"; the shown albums must match this
		// count.
		int count = folders().length;

		AlbumListActivity activity = albums();
		View progress = activity.findViewById(R.id.ProgressViewAlbum);
		// Once loading ends, the panel is hidden but keeps the title and message it showed while
		// loading.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(activity.getString(R.string.ui_loading_albums), ((TextView) progress.findViewById(R.id.Progress_TitleView)).getText());
		assertEquals(activity.getString(R.string.ui_status_loading_txt), ((TextView) progress.findViewById(R.id.Progress_BodyView)).getText());
		assertTrue(list(activity).getAdapter().getItem(0) instanceof HeaderItem);
		assertEquals(count, shown(activity).size());
		// Rows show their album's photo, and one becomes the account's thumbnail.
		Field loaded = BasePhotoView.class.getDeclaredField("mProgress");
		loaded.setAccessible(true);
		// Row 1 is the first album, below the header. BasePhotoView's private progress field is
		// read by reflection, and 100 is what PhotoNavigatorView.setPhoto passes to setProgress
		// once a photo is set.
		assertEquals(100, loaded.get(((ThumbnailListItem) list(activity).getChildAt(1)).getPhotoView()));
		assertNotNull(Preferences.getAccount(mIndex).getThumbnail());

		// The count and date are stored with the account.
		TestSupport.reset();
		assertEquals(count, Preferences.getAccount(mIndex).getNumAlbums());
		assertNotNull(Preferences.getAccount(mIndex).getUpdated());
	}

	@Test
	public void accountWithoutAlbumsClosesWithToast() throws Exception
	{
		File empty = new File(mPhotos.getParentFile(), "empty");
		empty.mkdirs();
		int index = Preferences.addAccount(new Account(empty.getAbsolutePath(), "Void", Provider.LOCAL, false));
		// No REFRESH extra here. The empty folder gives no albums, so the screen closes with a
		// toast that has the folder path in place of "%1%".
		AlbumListActivity activity = albums(new Intent().putExtra("ACCOUNT_INDEX", index));
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.msg_no_albums).replace("%1%", empty.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void J11() throws Exception
	{
		// Below, folder i is dated n - i days back: with three folders the ages are 3, 2 and 1
		// days, so the last by name is the newest, and the default order puts it first.
		String[] names = folders();
		// The first by name is the oldest, so date and name orders differ.
		for (int i = 0; i < names.length; i++)
			new File(mPhotos, names[i]).setLastModified(System.currentTimeMillis() - (names.length - i) * 86400000L);
		AlbumListActivity activity = albums();
		assertEquals(names[names.length - 1], shown(activity).get(0).getTitle());

		Comparator<Album> byName = (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle());
		int[] items = {R.id.item_menu_sortsize, R.id.item_menu_sortdate, R.id.item_menu_sortsmart, R.id.item_menu_sortalpha};
		Comparator<?>[] orders = {Album.NumPhotosComparator, Album.DateComparator, byName, byName};
		// ALPHA comes last, so it is the mode still set when the screen opens again after the
		// loop, and the first name leads.
		String[] modes = {"SIZE", "DATE", "SMART", "ALPHA"};
		// Each menu item stores its mode name and reorders the list. The check re-sorts the shown
		// albums with the matching comparator; List.sort is stable, so only a pair out of order
		// fails it. SMART and ALPHA are both checked against the name order here.
		for (int i = 0; i < items.length; i++)
		{
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(modes[i], Preferences.getAlbumSortModeSetting());
			List<Album> sorted = new ArrayList<Album>(shown(activity));
			sorted.sort((Comparator<Album>) orders[i]);
			assertEquals(titles(sorted), titles(shown(activity)));
		}
		// The sort is kept for the next time.
		assertEquals(names[0], shown(albums()).get(0).getTitle());
	}

	@Test
	public void J11AnyTitleInAnyMode() throws Exception
	{
		// A feed album may be untitled; a title may be all separators; DEFAULT and ANTIDATE keep the order.
		List<Album> albums = new ArrayList<Album>();
		// One album for each title: null, empty, a space, only dots, and a plain word.
		for (String title : new String[] {null, "", " ", "...", "Trip"})
			albums.add(Album.makeAlbum("id", title, null));
		// These five albums get no headers, so every mode must return five items, and no title may
		// make it throw.
		for (Helper.SortModes mode : Helper.SortModes.values())
			assertEquals(mode.toString(), albums.size(), HeaderHelper.addHeadersToAlbumList(albums, mode).size());
	}

	@Test
	public void J10TitleShowsTheAccountNameAsTyped() throws Exception
	{
		// "$" and "\" are special in regex replacement strings, yet the title must show them as
		// typed.
		int index = Preferences.addAccount(new Account(new File(mPhotos, "Camera").getAbsolutePath(), "Trips $1 \\ 2", Provider.LOCAL, false));
		AlbumListActivity activity = albums(new Intent().putExtra("ACCOUNT_INDEX", index));
		// String.replace takes its arguments literally, so this builds the expected text.
		assertEquals(activity.getString(R.string.ui_albums_list).replace("%1%", "Trips $1 \\ 2"), ((TextView) activity.findViewById(R.id.title)).getText().toString());
	}

	private static String titles(List<Album> albums)
	{
		StringBuilder titles = new StringBuilder();
		for (Album album : albums) titles.append(album.getTitle()).append('|');
		return titles.toString();
	}

	private static EditText editText(View view)
	{
		if (view instanceof EditText) return (EditText) view;
		// Depth first: returns the first EditText in the dialog's view tree, or null when there is
		// none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (editText(((ViewGroup) view).getChildAt(i)) != null) return editText(((ViewGroup) view).getChildAt(i));
		return null;
	}

	@Test
	public void J13() throws Exception
	{
		AlbumListActivity activity = albums();
		// The album id is its folder path, which the dialog shows and the exclusion list stores.
		String album = shown(activity).get(0).getId();
		// Row 0 holds the first album here, with no header above it.
		contextMenu(list(activity), 0, R.id.item_menu_ignorefolder);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText path = editText(dialog.getWindow().getDecorView());
		assertEquals(album, path.getText().toString());

		// A path that does not exist is refused with a toast naming it, and the screen stays open.
		path.setText(album + "-missing");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.msg_save_path_failed).replace("%1%", album + "-missing"), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		contextMenu(list(activity), 0, R.id.item_menu_ignorefolder);
		// Confirming the prefilled path stores the exclusion, closes the screen and starts it
		// again with REFRESH true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Preferences.isExcludedFolder(album));
		assertTrue(activity.isFinishing());
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("REFRESH", false));
		List<Album> left = shown(albums(again));
		// The reloaded list has one album fewer, and none with the excluded id.
		assertEquals(folders().length - 1, left.size());
		for (Album a : left) assertFalse(a.getId().equals(album));
	}

	@Test
	public void J10RecycledRowsShowOnlyTheirOwnBadge() throws Exception
	{
		// Twelve more folders make the list long enough to scroll and recycle rows.
		for (int i = 0; i < 12; i++)
			Files.copy(TestSupport.aPhoto(mPhotos).toPath(), Files.createDirectories(new File(mPhotos, "More" + i).toPath()).resolve("a.jpg"));
		albums();
		// Since the last load, half of the folders changed: they are new, with a star, on top of the date order.
		long now = System.currentTimeMillis();
		// The account's "bin" feed file was written by the load above; dating it an hour back sets
		// the time the folders are compared with.
		new File(FileHelper.getFeedPath(Preferences.getAccount(mIndex).getFileName("bin"))).setLastModified(now - 3600000L);
		String[] names = folders();
		for (int i = 0; i < names.length; i++)
			new File(mPhotos, names[i]).setLastModified(i % 2 == 0 ? now : now - 86400000L);
		ListView list = list(albums(new Intent().putExtra("ACCOUNT_INDEX", mIndex).putExtra("REFRESH", true)));
		assertTrue(shown((AlbumListActivity) list.getContext()).get(0).isHighlight());

		// Scrolling down recycles the starred rows for older albums: each row shows its own album's star only.
		for (int position = 0; position < list.getCount(); position += 3)
		{
			// Moving the selection three rows at a time makes the list rebind recycled rows to
			// other albums.
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getChildCount(); i++)
				if (list.getChildAt(i) instanceof ThumbnailListItem)
				{
					// Child i shows the adapter item at the first visible position plus i.
					Album album = (Album) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
					// The badge must be visible exactly when the row's own album is highlighted.
					assertEquals(album.getTitle(), album.isHighlight(), list.getChildAt(i).findViewById(R.id.ItemBadgeView).getVisibility() == View.VISIBLE);
				}
		}
	}
}
