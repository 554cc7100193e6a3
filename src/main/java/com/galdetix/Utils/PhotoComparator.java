/*
 * Orders photos by their favorite rating from Preferences, highest first; the same or equal photos
 * compare as 0.
 */
package com.galdetix.Utils;

import com.galdetix.Data.Photo;

import java.util.Comparator;

public class PhotoComparator implements Comparator<Photo> {
		
	public enum SortMode{
		RATING
	}
	
	private SortMode mode = SortMode.RATING;
	
	public PhotoComparator( SortMode mode ) {	
		
		this.mode = mode;
	}

	public int compare(Photo p1, Photo p2) {

		int order = 0;

		if (p1 == p2) {
			order = 0;
		} else if (p1.equals(p2)) {
			order = 0;
		} else if( mode == SortMode.RATING ) {
			
			int rateP1 = Preferences.getFavoritePhoto( p1 );
			int rateP2 = Preferences.getFavoritePhoto( p2 );
			
			// A lower rating returns 1, so rating 2 sorts after rating 5.
			if( rateP1 < rateP2 ) {
				order = 1;
			} else if( rateP1 > rateP2 ) {
				order = -1;
			} else {
				order = 0;
			}
		}

		return order;
	}

}
