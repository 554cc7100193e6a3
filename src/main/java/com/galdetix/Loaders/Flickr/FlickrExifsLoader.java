/*
 * Reads a locally stored Flickr Exif response from the task's first job file and converts its
 * photo.exif array into the inherited exifs field through Exifs.fromFlickrFeed. Read, parse or
 * conversion errors are rethrown as FeedLoaderException.
 */
package com.galdetix.Loaders.Flickr;

import com.galdetix.Data.Exifs;
import com.galdetix.Loaders.ExifsLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrExifsLoader extends ExifsLoader {

    public FlickrExifsLoader(FileTask task, String serfilename, boolean checkNewer) {
        super(task,serfilename,checkNewer);
    }

    @Override
    protected void loadFromWeb() throws FeedLoader.FeedLoaderException {

        try {
            String filename = task.getJobList().get(0).Filename;
            String jsonExifsString = FileHelper.inputFileAsString(FileHelper.getFile(filename));

            JSONObject respExifs = new JSONObject(TextHelper.cleanJSON(jsonExifsString));
            // Only an explicit "fail" status aborts here. Any other value goes on to read
            // photo.exif, which throws if that key is absent.
            if (respExifs.getString("stat").equals("fail")) throw new FeedLoader.FeedLoaderException(null);
            JSONArray jsonExifs = respExifs.getJSONObject("photo").getJSONArray("exif");
            exifs = Exifs.fromFlickrFeed(jsonExifs);
        } catch (Exception e) {
            throw new FeedLoader.FeedLoaderException(e);
        }
    }

}
