/*
 * Reads a locally stored Facebook JSON feed from the task's first job file and converts each
 * "data" entry into a Photo, appended to the inherited photos list. Failures in reading, parsing
 * or converting are rethrown as FeedLoaderException.
 */
package com.galdetix.Loaders.Facebook;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPhotoSetLoader extends PhotoSetLoader {

    public FacebookPhotoSetLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
        try {
            // file location
            String filename = task.getJobList().get(0).Filename;
            String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

            JSONArray jsonPhotos = new JSONObject(TextHelper.cleanJSON(jsonString)).getJSONArray("data");
            for (int i = 0; i < jsonPhotos.length(); i++) {
                JSONObject jsonPhoto = jsonPhotos.getJSONObject(i);
                Photo photo = Photo.fromFacebookFeed(jsonPhoto);
                // Each photo gets a new Exifs(false) here rather than Exif data from this feed.
                photo.setExifs(new Exifs(false));
                photos.add(photo);
            }
            // Reverses the whole list after loading, so the feed's last entry ends up first: feed
            // order A, B, C becomes C, B, A.
            Collections.reverse(photos);
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }

}
