/*
 * A list entry whose title is fixed when it is constructed.
 */
package com.galdetix.Data;

public class HeaderItem extends ListItem {

	private String mTitle = null;
	
	public HeaderItem(String title) {
		this.mTitle = title;
	}
	
	@Override
	public String getTitle() {
		return mTitle;
	}
}
