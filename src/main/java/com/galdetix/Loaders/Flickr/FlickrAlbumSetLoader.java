/*
 * Builds the album list from a locally stored Flickr photosets response. Each photoset becomes an
 * Album, albums without photos are dropped, the inherited updated field tracks the newest album
 * date, and albums changed after previous are highlighted. When the loaded tag is the signed-in
 * user's own id, an extra album for photos outside any set is placed first. Errors end in a
 * FeedLoaderException.
 */
package com.galdetix.Loaders.Flickr;

import com.galdetix.Data.Album;
import com.galdetix.Data.Image;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrAlbumSetLoader extends AlbumSetLoader {

    public FlickrAlbumSetLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
        try {
            String filename = task.getJobList().get(0).Filename;
            String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

            JSONObject response = new JSONObject(TextHelper.cleanJSON(jsonString));
            if (!response.getString("stat").equals("ok")) throw new FeedLoader.FeedLoaderException(null);

            JSONArray jsonAlbums = response.getJSONObject("photosets").getJSONArray("photoset");
            for (int i = 0; i < jsonAlbums.length(); i++) {
                JSONObject jsonAlbum = jsonAlbums.getJSONObject(i);
                Album album = Album.fromFlickrFeed(jsonAlbum);

                // The newest date is taken over every photoset, including those later skipped for
                // having no photos.
                if (updated==null) updated = album.getUpdated();
                else if (album.getUpdated().after(updated)) updated = album.getUpdated();
                if ((previous!=null) && (album.getUpdated()!=null) && (album.getUpdated().after(previous))) album.setHighlight(true);

                if (album.getNumPhotos()>0) albums.add(album);
            }

            // The extra album applies only to a non-anonymous login viewing its own photos, that
            // is, a tag equal to the credentials' user id. A null tag skips it.
            if (!Preferences.getFlickrCredentials().getAnonymous() && tag!=null && tag.equals(Preferences.getFlickrCredentials().getUserId())) {
                // add non-set photos album
                Album nonSetAlbum = Album.makeAlbum("photostream-"+tag,"Unsorted photos","All photos that were not included in a photoset/album on Flickr.");
                nonSetAlbum.setThumbnail(new Image("small","http://www.flickr.com/buddyicons/"+tag+".jpg").makeLocalPath(tag));
                albums.add(0,nonSetAlbum); // we add it at the top of the list
            }
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }

}
