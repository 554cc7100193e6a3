/*
 * Builds the album list from a locally stored Facebook JSON feed, read from the task's first job
 * file, by converting each "data" entry into an Album. While looping, it keeps the inherited
 * updated field at the newest album date seen and flags albums changed since previous. Errors
 * surface as FeedLoaderException.
 */
package com.galdetix.Loaders.Facebook;

import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbumSetLoader extends AlbumSetLoader {

    public FacebookAlbumSetLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
        try {
            // file location
            String filename = task.getJobList().get(0).Filename;
            String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

            JSONArray jsonAlbums = new JSONObject(TextHelper.cleanJSON(jsonString)).getJSONArray("data");
            for (int i = 0; i < jsonAlbums.length(); i++) {
                JSONObject jsonAlbum = jsonAlbums.getJSONObject(i);

                Album album = Album.fromFacebookFeed(jsonAlbum);
                // updated is raised before the empty-album filter below, so an album with no
                // photos still counts toward the newest date. A null date on the first album
                // leaves updated null until a later album supplies one.
                if (updated==null) updated = album.getUpdated();
                else if ((album.getUpdated()!=null) && (album.getUpdated().after(updated))) updated = album.getUpdated();
                // For example, previous of Jan 5 and an album updated Jan 7 sets the highlight. A
                // null previous highlights nothing.
                if ((previous!=null) && (album.getUpdated()!=null) && (album.getUpdated().after(previous))) album.setHighlight(true);

                if (album.getNumPhotos()>0) albums.add(album);
            }
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }

}
