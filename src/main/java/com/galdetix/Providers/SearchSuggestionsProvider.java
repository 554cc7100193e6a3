/*
 * Answers Android search-suggestion queries with an in-memory cursor of rows for the search
 * dialog. query rejects any selection or sort order and matches the URI to a suggestion or
 * shortcut code. It then passes the text after the path prefix to getSuggestions or getShortcuts.
 * getSuggestions lists an optional "search photos" row from buildSearchRow first, then one row
 * from buildSuggestionRow for each photo whose lowercased name holds every space-separated term.
 * Inserts, deletes and updates throw UnsupportedOperationException.
 */
package com.galdetix.Providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galdetix.R;
import com.galdetix.Utils.PlatformUtils;
import com.galdetix.model.Album;
import com.galdetix.model.Photo;
import com.galdetix.helpers.ListUtils;
import com.galdetix.helpers.Strings;
import com.galdetix.helpers.SuggestionUris;

import java.util.List;

public class SearchSuggestionsProvider extends ContentProvider {

    /**
     * Built once when the class loads; query and getType both read it to turn a URI into
     * SEARCH_SUGGEST, SHORTCUT or UriMatcher.NO_MATCH.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Column order of every row array built below; indexes 0 to 5 of a row must line up with these
     * six names.
     */
    private static final String[] PROJECTION = new String[] {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_ICON_2,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT = 1;
    
    /**
     * Registers the bare path and the path with one trailing segment for each code, so a request
     * resolves to the same case with or without typed text.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // suggestion_uri: content://com.galdetix.suggestionsprovider/search_suggest_query/*
        matcher.addURI("com.galdetix.suggestionsprovider", SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI("com.galdetix.suggestionsprovider", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST );

        // shortcut_uri: content://com.galdetix.suggestionsprovider/search_suggest_shortcut/*
        matcher.addURI("com.galdetix.suggestionsprovider", SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT);
        matcher.addURI("com.galdetix.suggestionsprovider", SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // no initialization necessary
        return true;
    }

    /**
     * Handles suggestion queries from the Search Dialog and returns Cursors that
     * are formatted to provide the list of suggestions.
     * 
     * Expected parameters:
     *      uri - content://com.galdetix.suggestionsprovider/search_suggest_query/{query}
     * 
     * The suggestion query returns the following columns:
     *      The _ID value for the row
     *      SUGGEST_COLUMN_TEXT_1
     *      SUGGEST_COLUMN_TEXT_2
     *      SUGGEST_COLUMN_ICON_1
     *      SUGGEST_COLUMN_ICON_2
     *      SUGGEST_COLUMN_INTENT_DATA
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // make sure that no unused parameters were provided
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }

        // Stays null when the URI has only the path prefix, which makes getSuggestions return a
        // null cursor.
        String filter = null;

        // prepare the appropriate cursor
        return switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:     
            // More than one segment means text follows the prefix: for
            // .../search_suggest_query/Red Car the last segment is "Red Car" and filter becomes
            // "red car", matching the lowercased photo names in matchesAllTerms.
            if (uri.getPathSegments().size() > 1) {
                filter = uri.getLastPathSegment().toLowerCase();
            }
            yield getSuggestions(filter, projection);
        case SHORTCUT:
            if (uri.getPathSegments().size() > 1) {
                filter = uri.getLastPathSegment();
            }
            yield getShortcuts(filter, projection);          
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        };
    }
    
    /**
     * Returns true only if every term is a substring of photoName, stopping at the first miss, and
     * true when there are no terms. With terms "sunset" and "beach", "beach at sunset" matches and
     * "sunset hill" does not.
     */
    private boolean matchesAllTerms(String photoName, String[] searchTerms) {
        boolean match = true;
        for (String term : searchTerms) {
            if (photoName.contains(term)) {
                match = true;                
            } else {
                match = false;
                break;
            }
        }
        return match;
    }
    
    /**
     * Returns null for a null query or one under three characters, so short input gets no
     * suggestions. Rows always use PROJECTION, whatever projection the caller passed.
     */
    private Cursor getSuggestions(String query, String[] projection) {
        Cursor c = null;
        if (query != null && query.length() >= 3) {
            final String[] qterms = query.split(" ");
            MatrixCursor cursor = new MatrixCursor(PROJECTION);

            // The summary row goes in before any photo row so it is listed first; it is left out
            // when buildSearchRow finds no matches.
            Object[] cursorRow = buildSearchRow(query);
            if (cursorRow != null) {
                cursor.addRow(cursorRow);
            }

            for (Album album : (List<Album>) PlatformUtils.getAlbums()) {
                if (album != null) {
                    for (Photo p : (List<Photo>) PlatformUtils.getPhotos(album)) {
                        if (p != null && p.getName() != null && matchesAllTerms(p.getName().toLowerCase(), qterms)) {
                            // Stores the owning album's id on the matched photo object itself
                            // before its row is built.
                            p.setAlbumId(Integer.valueOf(album.getId()));
                            cursorRow = buildSuggestionRow(p, album);
                            cursor.addRow(cursorRow);
                        }
                    }
                }
            }
            c = cursor;
        }
        return c;
    }
    
    private Object[] buildSuggestionRow(Photo p, Album album) {
        String icon;
        Object[] cursorRow = new Object[6];
        // thumbnails are only shown when the album's service allows it
        if (!album.getService().hidesThumbnails()) {
            icon = p.getThumbnail().getUrl().toString();
        } else {
            icon = "";
        }
        // Reads as "album title - service - N photos", with the count text taken from the
        // ui_x_photos string resource.
        String subtitle = album.getTitle() + " - " + album.getService() + " - "
                + Strings.getString(R.string.ui_x_photos, new Object[] { p.getPhotoCount() + "" });
        // The row _ID is the hash of the photo id, and ICON_2 is left empty; the intent data URI
        // names both the album and the photo.
        cursorRow[0] = p.getId().hashCode();
        cursorRow[1] = p.getName();
        cursorRow[2] = subtitle;
        cursorRow[3] = icon; 
        cursorRow[4] = ""; 
        cursorRow[5] = SuggestionUris.buildPhotoUri(album.getId(), p.getId());            
        return cursorRow;
    }
    
    /**
     * Counts the photos ListUtils.searchPhotos returns for the space-split query. When there are
     * any, it builds a row that offers a photo search for the query and carries a search URI. It
     * returns null on zero matches, so no row is added.
     */
    private Object[] buildSearchRow(String query) {
        List<?> photos = ListUtils.searchPhotos(query.split(" "));
        int matches = photos.size();
        if (matches != 0) {
            String subtitle = Strings.getString(R.string.ui_x_photos, new Object[] { matches + "" });
            Object[] cursorRow = new Object[6];
            cursorRow[0] = query.hashCode();
            cursorRow[1] = Strings.getString(R.string.ui_search_photos, new Object[] { query });
            cursorRow[2] = subtitle;
            cursorRow[3] = ""; 
            cursorRow[4] = ""; 
            cursorRow[5] = SuggestionUris.buildSearchUri(query);            
            return cursorRow;
        } else {
            return null;
        }
    }
    
    /**
     * Returns null for every shortcut id, so shortcut queries yield no cursor.
     */
    private Cursor getShortcuts(String shortcutId, String []projection) {
        return null;
    }
    
    @Override
    public String getType(Uri uri) {
        // Maps each matched code to the MIME type SearchManager defines for it; unknown URIs
        // throw, as in query.
        return switch (uriMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            yield SearchManager.SUGGEST_MIME_TYPE;
        case SHORTCUT:
            yield SearchManager.SHORTCUT_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        };        
    }      

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // we don't support inserts
        throw new UnsupportedOperationException();
    }  

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // we don't support deletes
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // we don't support updates
        throw new UnsupportedOperationException();
    }

}
