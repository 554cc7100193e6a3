/*
 * Supplies search suggestions by matching cached album titles from every account against each word
 * typed, and returns rows in a MatrixCursor laid out in the framework's suggestion columns. query
 * routes suggestion URIs through sURIMatcher to getSuggestions, while shortcut refresh URIs yield
 * no cursor and insert, update and delete throw. Each row's intent data joins the album id and its
 * account index. SearchActivity forwards that data to PhotoListActivity when a suggestion is
 * picked.
 */
package com.galdetix;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;

import java.util.List;

public class SearchSuggestionsProvider extends ContentProvider {
	
	/**
	 * The bare suggestion path and the path followed by typed text map to the same code, and the
	 * shortcut paths likewise share one code.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	
	private static final int SEARCH_SUGGEST   = 0;
	private static final int SHORTCUT_REFRESH = 1;
	
	private static UriMatcher buildUriMatcher()
	{
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,      SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT,      SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		
		return matcher;
	}
	
	
	
	public static final String AUTHORITY =  "com.galdetix.suggestionsprovider";
	
	/**
	 * Row layout given to the MatrixCursor; columnValuesOfAlbum must return its values in this
	 * same order.
	 */
	private static final String[] COLUMNS = {
			BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_ICON_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA
	};
	
	
	@Override
	public boolean onCreate()
	{
		// A content provider is created before any activity of its process, so Helper is
		// initialized here from the provider's context before Preferences is read.
		Helper.initialize(getContext());		
		if (Preferences.getNumAccounts() > 0)
		{
			for (int i = 0; i < Preferences.getNumAccounts(); i++)
			{
				Account account = Preferences.getAccount(i);
				if (account == null) continue;
				List<Album> albums = account.getAlbumsFromCache();
				for (Album album : albums) {
					// Each cached album is tagged with its account index up front; getSuggestions
					// sets the tag again on every album it returns.
					album.setTag(i);
				}
			}
			// Creation reports success whether or not any account exists.
			return true;
		}
		return true;
	}
	
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		// Use the UriMatcher to see what kind of query we have
		if (!TextUtils.isEmpty(selection)) throw new IllegalArgumentException("selection not allowed for " + uri);
		// The typed text arrives only in the URI path, so any selection, selection arguments or
		// sort order is rejected.
		if (selectionArgs != null && selectionArgs.length != 0) throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		if (!TextUtils.isEmpty(sortOrder)) throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		
		Cursor cursor = null;
		switch (sURIMatcher.match(uri))
		{
			case SEARCH_SUGGEST:
			{
				String query = null;
				// More than one path segment means text follows the suggestion path; the bare path
				// leaves query null, and getSuggestions then returns null.
				if (uri.getPathSegments().size() > 1)
				{
					// Lowercased once here because getSuggestions compares the tokens against
					// lowercased titles.
					query = uri.getLastPathSegment().toLowerCase();
				}
				
				cursor = getSuggestions(query, projection);
				break;
			}
			
			case SHORTCUT_REFRESH:
			{
				String shortcutId = null;
				if (uri.getPathSegments().size() > 1)
				{
					shortcutId = uri.getLastPathSegment();
				}
				cursor = refreshShortcut(shortcutId, projection);
				break;
			}
			
			default: throw new IllegalArgumentException("Unknown URL " + uri);
			
		}
		
		return cursor;
	}
	
	
	/**
	 * Returns true only when every token is a substring of data, stopping at the first miss; an
	 * empty token array gives true, and an empty token, as two adjacent spaces produce, matches
	 * any title.
	 */
	private boolean containsTokens(String data, String[] tokens)
	{
		boolean contains = true;
		
		for (String token : tokens)
		{
			if (!data.contains(token))
			{
				contains = false;
				break;
			}
		}
		
		return contains;
	}
	
	
	private Cursor getSuggestions(String query, String[] projection)
	{
		// Text shorter than three characters gives no cursor, so suggestions start from the third
		// character typed.
		if (query == null || query.length() < 3) return null;
		
		// Splitting on single spaces lets words match in any order: "beach trip" gives "beach" and
		// "trip", which together match the title "trip to the beach".
		String[] tokens = query.split(" ");
		
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		
		for (int i = 0; i < Preferences.getNumAccounts(); i++)
		{
			Account account = Preferences.getAccount(i);
			if (account == null) continue;
			
			List<Album> listAlbums = account.getAlbumsFromCache();
			for (Album album : listAlbums)
			{
				if (album != null && album.getTitle() != null)
				{
					String aTitle = album.getTitle().toLowerCase();					
					if (containsTokens(aTitle, tokens))
					{
						album.setTag(i);
						// The icon flag is true for every account whose provider is not LOCAL, so
						// only those rows get a thumbnail.
						Object[] cols = columnValuesOfAlbum(album, account.getProvider() != Provider.LOCAL, account.getDisplayName());
						cursor.addRow(cols);
					}
				}
			}
		}
		
		return cursor;
	}
	
	
	private Object[] columnValuesOfAlbum(Album album, boolean icon, String accountname) {
		// _ID is the hash of the album id, TEXT_2 shows the account name, ICON_1 is the thumbnail
		// file URI or an empty string, and INTENT_DATA reads "abc 2" for album abc tagged with
		// account 2.
		return new Object[] {
				album.getId().hashCode(),
				album.getTitle(),
				accountname,
				icon ? Uri.fromFile(album.getThumbnail().getFile()).toString() : "",
				"",				
				album.getId() + " " + album.getTag()
		};
	}
	
	
	private Cursor refreshShortcut(String shortcutId, String[] projection)
	{
		// Shortcuts are not refreshed
		return null;
	}
	
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// We do not update data
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public String getType(Uri uri)
	{
		String type = null;
		switch (sURIMatcher.match(uri))
		{
			case SEARCH_SUGGEST: type = SearchManager.SUGGEST_MIME_TYPE;
			break;
			
			case SHORTCUT_REFRESH: type = SearchManager.SHORTCUT_MIME_TYPE;
			break;
			
			default: throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return type;
	}
	
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// We do not update data
		throw new UnsupportedOperationException();
	}
	
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		// We do not update data
		throw new UnsupportedOperationException();
	}

}
