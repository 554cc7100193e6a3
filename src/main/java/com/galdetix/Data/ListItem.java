/*
 * Base for list entries: subclasses supply a title, and each entry stores an integer position
 * given by setOriginalPosition.
 */
package com.galdetix.Data;

import java.util.Comparator;

public abstract class ListItem {
	private int originalPosition;
	
	/**
	 * Compares titles ignoring case; when either title is null, the pair counts as equal.
	 */
	public static Comparator<ListItem> TitleComparator = new Comparator<ListItem> () {

		@Override
		public int compare(ListItem object1, ListItem object2) {
			if (object1.getTitle() != null && object2.getTitle() != null) {
				return object1.getTitle().compareToIgnoreCase(object2.getTitle());
			} else {
				return 0;
			}
		}
	};
		
	
	public void setOriginalPosition(int pos) {
		originalPosition = pos;
	}
	
	public int getOriginalPosition() {
		return originalPosition;
	}
	
	public abstract String getTitle();
}
