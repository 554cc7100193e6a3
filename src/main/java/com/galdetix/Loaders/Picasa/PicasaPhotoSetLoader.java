/*
 * Streams a Picasa photo XML feed, opened from the file named by the task's first job, and appends
 * a Photo built from each entry start tag to the inherited photos list. It also sets the inherited
 * updated field from the text of UPDATED elements through PicasaAPI.convertDate.
 */
package com.galdetix.Loaders.Picasa;

import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.UniversalAPI.PicasaAPI;
import com.galdetix.Utils.Helper;

import org.xmlpull.v1.XmlPullParser;

public class PicasaPhotoSetLoader extends PhotoSetLoader {

	public PicasaPhotoSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {			
				
		    String filename = task.getJobList().get(0).Filename;
			
		    XmlPullParser xpp = Helper.getXmlPullParser(filename); 	        	
		    // Starts as an empty string rather than null because the TEXT branch calls
		    // name.equals, possibly before any start tag has set it.
		    String name = "";
			
			// continue until end of document
			int eventType = xpp.next(); 
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
			    // For TEXT events, name still holds the last start tag seen. Each non-whitespace
			    // text under UPDATED therefore overwrites updated, and the last such text in the
			    // document wins.
			    if ( eventType == XmlPullParser.START_TAG) {
			   	
			       name = xpp.getName().toUpperCase();
			        	
			        if (name.equals("ENTRY")) {
			        	
			        	// find the entry of the picture
			       		Photo photo = Photo.fromPicasaFeed(xpp);			       			       		        	
			       		
				    	// add the photo to the list
			       		photos.add(photo);
			       		
			       	 } 
			        	 
			       } 
			        	
			    else if (eventType == XmlPullParser.TEXT)
			        if (name.equals("UPDATED") && !xpp.isWhitespace())
			        	updated = PicasaAPI.convertDate(xpp.getText());  	
			        															        	
			    eventType = xpp.next();
						
			}
			 
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}
	

}
