/*
 * Loads the photo list from a locally stored Flickr response named by the task's first job,
 * accepting either a photoset listing or a plain photos listing. Each entry becomes a Photo with a
 * new Exifs(false) and is appended to the inherited photos list in feed order. Errors become
 * FeedLoaderException.
 */
package com.galdetix.Loaders.Flickr;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrPhotoSetLoader extends PhotoSetLoader {

    public FlickrPhotoSetLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
        try {
            String filename = task.getJobList().get(0).Filename;
            String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

            JSONObject response = new JSONObject(TextHelper.cleanJSON(jsonString));
            if (!response.getString("stat").equals("ok")) throw new FeedLoader.FeedLoaderException(null);

            // optJSONObject returns null instead of throwing, so "photoset" is tried first and
            // "photos" second. If neither exists, jsonRoot stays null and the next line throws,
            // which the catch wraps.
            JSONObject jsonRoot = response.optJSONObject("photoset");
            if (jsonRoot==null) jsonRoot = response.optJSONObject("photos");

            JSONArray jsonPhotos = jsonRoot.getJSONArray("photo");
            for (int i = 0; i < jsonPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonPhotos.getJSONObject(i);
                Photo photo = Photo.fromFlickrFeed(jsonPhoto);
                photo.setExifs(new Exifs(false));
                photos.add(photo);
            }
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }

}
