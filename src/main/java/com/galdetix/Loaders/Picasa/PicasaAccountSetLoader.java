/*
 * Streams a Picasa XML feed, opened from the file named by the task's first job via
 * Helper.getXmlPullParser, and creates one Account for each entry element. The loop advances one
 * parser event at a time. On each ENTRY start tag it hands the parser itself to
 * Account.fromPicasaFeed, which reads from that position in the stream.
 */
package com.galdetix.Loaders.Picasa;

import com.galdetix.Data.Account;
import com.galdetix.Loaders.AccountSetLoader;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.Helper;

import org.xmlpull.v1.XmlPullParser;

public class PicasaAccountSetLoader extends AccountSetLoader {
	
	public PicasaAccountSetLoader(FileTask task, String serfilename, boolean checkNewer) { 
		super(task, serfilename, checkNewer); 
	}

	@Override
	protected void loadFromWeb() throws FeedLoader.FeedLoaderException {
		try {			
				
		    String filename = task.getJobList().get(0).Filename;
			
		    XmlPullParser xpp = Helper.getXmlPullParser(filename); 	        	
		    String name = null;
			
			// continue until end of document
			int eventType = xpp.next(); 
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
			    if ( eventType == XmlPullParser.START_TAG) {
			   	
			       // Tag names are upper-cased, so entry, Entry and ENTRY all match the comparison
			       // below.
			       name = xpp.getName().toUpperCase();
			        	
			        if (name.equals("ENTRY")) {
			        	
			        	// find the entry and get the user name
			       		Account account = Account.fromPicasaFeed(xpp);			       			       	
			       		
			       		// add the account to list
			       		accounts.add(account);
			       		
			       	 } 
			       			        	
			       } 
			        	
			       eventType = xpp.next();				
						
				}
			
			 
			
		} catch (Exception ex) {
			
			throw new FeedLoader.FeedLoaderException(ex);
			
		}
		
	}
	

}
