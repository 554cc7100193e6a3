/*
 * Lists cached albums from every configured account whose titles contain the search text, ignoring
 * case, and opens a tapped album in PhotoListActivity. A search intent arriving in onCreate or
 * onNewIntent goes through doSearchWithQuery. That method fills mAlbums, tags each match with its
 * account index and rebuilds the list adapter with headers in the stored sort mode. The sort menu
 * items store a new mode and rerun mLastQuery, so they rely on a search having run first. A view
 * intent from a picked suggestion skips the list and is passed straight on to PhotoListActivity.
 */
package com.galdetix;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Utils.HeaderHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.TextHelper;
import com.galdetix.Widgets.ListItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends GaldeTixActivity implements AdapterView.OnItemClickListener
{
	
	private ListView       mListView;
	/**
	 * Matches of the latest search, each album's tag set to the index of the account it came from.
	 */
	private List<Album>    mAlbums;
	/**
	 * Lowercased text of the latest search, rerun by the sort menu items after they store a new
	 * sort mode.
	 */
	private String         mLastQuery;
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		Preferences.setContext(this);
		super.onCreate(icicle);
		setContentView(R.layout.searchlist);
		
		mListView = (ListView) findViewById(R.id.ListViewSearch);
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(this);
		
		if (Preferences.getAnimSetting()) {
			LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.laslide);  
			mListView.setLayoutAnimation(controller);
		}
		
		mAlbums = new ArrayList<Album>();
		
		// get search query from intent
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
			doSearchWithQuery(queryString);
		}
		else // from shortcut or clicking on a suggestion
		{
			// Suggestion rows carry intent data made of the album id, a space and the account
			// index (built in SearchSuggestionsProvider), and it is forwarded untouched; finishing
			// keeps this list-less activity off the back stack.
			if (Intent.ACTION_VIEW.equals(queryAction))
			{
				Intent intent = new Intent();
				intent.setClass(this, PhotoListActivity.class);
				intent.setData(queryIntent.getData());
				
				startActivity(intent);
				finish();
			}
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		String queryAction = intent.getAction();
		
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			// Kept as the activity's intent, so a restart runs this search.
			setIntent(intent);
			String queryString = intent.getStringExtra(SearchManager.QUERY);
			doSearchWithQuery(queryString);
		}
	}
	
	
	private void doSearchWithQuery(String query)
	{
		// Preferences are reloaded first so that accounts added or changed since the last search
		// are included in the scan.
		Helper.loadPreferences(this, false);
		// Results of the previous query are dropped, so rerunning after a sort change does not
		// duplicate rows.
		mAlbums.clear();
		
		String lowerCaseQuery = query.toLowerCase();
		for (int i = 0; i < Preferences.getNumAccounts(); i++)
		{
			Account account = Preferences.getAccount(i);
			if (account != null)
			{
				List<Album> listAlbums = account.getAlbumsFromCache();
				for (Album album : listAlbums)
				{
					if (album != null && album.getTitle() != null) {
						// Both sides are lowercased, so the query "Beach" becomes "beach" and
						// matches the title "Summer Beach House" through "summer beach house".
						if (album.getTitle().toLowerCase().contains(lowerCaseQuery)) {
							// The account index travels on the album itself and is read back in
							// onItemClick as ACCOUNT_INDEX.
							album.setTag(i);
							mAlbums.add(album);
						}
					}
				}
			}
		}

		mListView.setAdapter(new ListItemAdapter(this, HeaderHelper.addHeadersToAlbumList(mAlbums, Helper.SortModes.valueOf(Preferences.getAlbumSortModeSetting()))));
		// With no match the user gets a toast and the activity closes instead of showing an empty
		// list.
		if (mAlbums.size() == 0) {
			TextHelper.showToast(this, R.string.msg_no_results);
			finish();
		}
		else setTitle(TextHelper.T(R.string.ui_search_results, lowerCaseQuery));
		
		mLastQuery = lowerCaseQuery;
	}
	
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The tapped row's view tag is used as the position in mAlbums of the album to open.
		Album album = mAlbums.get((Integer) v.getTag());
		Intent i = new Intent(this, PhotoListActivity.class);
		i.putExtra("ALBUM_ID", album.getId());
		i.putExtra("ACCOUNT_INDEX", (Integer) album.getTag());
		i.putExtra("REFRESH", false);
		i.putExtra("SLIDESHOW", false);
		startActivity(i);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.albumlist_menu, menu);		
		return true;
	}
	
	
	private void restartActivity()
	{
		// Relaunching the activity's own intent, which onNewIntent keeps up to date, runs the
		// latest search again under the settings just saved.
		Intent intent = getIntent();
		startActivity(intent);
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// The request code is the settings menu item id passed to startActivityForResult
			// below, so any return from settings restarts the search.
			case R.id.item_menu_settings: restartActivity();
			default: {}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		
		switch (item.getItemId())
		{			
			case R.id.item_menu_sortdate:
				Preferences.setStringValue("albumsortmode", Helper.SortModes.DATE.toString());
				doSearchWithQuery(mLastQuery);
				consumed = true;
				break;
				
			case R.id.item_menu_sortalpha:
				Preferences.setStringValue("albumsortmode", Helper.SortModes.ALPHA.toString());
				doSearchWithQuery(mLastQuery);
				consumed = true;
				break;
				
			case R.id.item_menu_sortsmart:
				Preferences.setStringValue("albumsortmode", Helper.SortModes.SMART.toString());
				doSearchWithQuery(mLastQuery);
				consumed = true;
				break;
				
			case R.id.item_menu_sortsize:
				Preferences.setStringValue("albumsortmode", Helper.SortModes.SIZE.toString());
				doSearchWithQuery(mLastQuery);
				consumed = true;
				break;

			case R.id.item_menu_settings:
				Intent iSettings = new Intent(this, EditPreferencesActivity.class);
				startActivityForResult(iSettings, item.getItemId());
				consumed = true;
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}
	
	
}
