package com.galdetix;

import static com.galdetix.TestSupport.titles;
import static com.galdetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.Preferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Search: SearchActivity over the cached album titles, and the search box's suggestions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest
{
	private int mIndex;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		File photos = TestSupport.photoFolder("photos");
		// Screenshots is newer than Camera, so date and name orders differ.
		new File(photos, "Camera").setLastModified(System.currentTimeMillis() - 86400000L);
		mIndex = Preferences.addAccount(new Account(photos.getAbsolutePath(), "Mine", Provider.LOCAL, false));
		// The user has browsed the account once: its albums are in the cache that search reads.
		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, new Intent().putExtra("ACCOUNT_INDEX", mIndex)).setup().get();
		waitUntil(() -> ((ListView) albums.findViewById(R.id.ListViewAlbum)).getAdapter() != null);
	}

	private static Activity search(String query)
	{
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	/** Opens the photo screen with the intent that was started, and waits for its grid. */
	private static void assertShowsPhotos(Intent intent, int count) throws Exception
	{
		PhotoListActivity photos = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.thumbGallery);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(count, grid.getAdapter().getCount());
	}

	@Test
	public void J28() throws Exception
	{
		Activity results = search("E");
		ListView list = (ListView) results.findViewById(R.id.ListViewSearch);
		assertEquals(results.getString(R.string.ui_search_results).replace("%1%", "e"), ((TextView) results.findViewById(R.id.title)).getText().toString());
		assertEquals("Screenshots|Camera|", titles(list));
		shadowOf(results).clickMenuItem(R.id.item_menu_sortalpha);
		assertEquals("ALPHA", Preferences.getAlbumSortModeSetting());
		assertEquals("Camera|Screenshots|", titles(list));

		// Tapping Camera opens its photos.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(results).getNextStartedActivity();
		assertEquals(mIndex, open.getIntExtra("ACCOUNT_INDEX", -1));
		assertShowsPhotos(open, 3);

		Activity none = search("nowhere");
		assertEquals(none.getString(R.string.msg_no_results), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void J29() throws Exception
	{
		// The search box asks the provider named in res/xml/searchable.xml, as the system's search dialog does.
		Context app = RuntimeEnvironment.getApplication();
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(
				new ComponentName(app, SearchActivity.class), PackageManager.GET_META_DATA), 0);
		SearchManager manager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
		// A slot the preferences hold no account for is skipped, at the provider's start as in its queries.
		Preferences.addAccount(null);
		Robolectric.setupContentProvider(SearchSuggestionsProvider.class);
		assertNull(manager.getSuggestions(searchable, "ca"));
		Cursor cursor = manager.getSuggestions(searchable, "CAM");
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("Camera", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("Mine", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));

		// Choosing it sends the searchable's suggestion action with the row's data to SearchActivity.
		Intent chosen = new Intent(searchable.getSuggestIntentAction())
				.setData(Uri.parse(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
				.setComponent(searchable.getSearchActivity());
		Activity relay = Robolectric.buildActivity(SearchActivity.class, chosen).setup().get();
		assertTrue(relay.isFinishing());
		assertShowsPhotos(shadowOf(relay).getNextStartedActivity(), 3);
	}
}
