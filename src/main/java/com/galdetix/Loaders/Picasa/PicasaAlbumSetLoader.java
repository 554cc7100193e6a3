/*
 * Streams a Picasa album XML feed, opened from the file named by the task's first job, and builds
 * an Album from each entry start tag. While parsing, it keeps updated at the newest album date and
 * highlights albums newer than previous.
 */
package com.galdetix.Loaders.Picasa;

import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.Helper;

import org.xmlpull.v1.XmlPullParser;

public class PicasaAlbumSetLoader extends AlbumSetLoader {
	
	public PicasaAlbumSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}
	
	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {
			
		    // obtain this file name
		    String filename = task.getJobList().get(0).Filename;
			
		    XmlPullParser xpp = Helper.getXmlPullParser(filename); 	        	
		    String name = null;
		    			
			// continue until end of document
			int eventType = xpp.next(); 
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
			    if ( eventType == XmlPullParser.START_TAG) {
			   	
			       name = xpp.getName().toUpperCase();
			        	
			        // Every entry is added, including albums with no photos, unlike the local and
			        // Photobucket album loaders.
			        if (name.equals("ENTRY")) {	
			        	
			        	// populate an album
    					Album album = Album.fromPicasaFeed(xpp);
					    
					    // add the album to the list
					    albums.add(album);	
					    
					    // get the latest update
					    if (updated == null) 
					    	updated = album.getUpdated();
					    else
					    	if (album.getUpdated().after(updated))
					    		updated = album.getUpdated();
					    // With previous at noon, an album updated at 1 pm is highlighted. One
					    // updated exactly at noon is not, because after is a strict comparison.
					    if (previous!=null) {
						    if (album.getUpdated().after(previous))
						    	album.setHighlight(true);
					    }
					    
			        } 
			        																						        	
			    }
			        	
			    eventType = xpp.next();								
			}
			 
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}		

}
