package com.galdetix.Data;

import java.text.DateFormat;

/** Represents an item of a list with thumbnail */
public abstract class ThumbnailItem extends ListItem {

	/** Get the summary */
	public abstract String getSummary();

	/** Shared date format */
	protected static DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

	/** Get the thumbnail */
	public abstract Image getThumbnail();

	/** Is thumbnail visible ? */
	public abstract boolean getThumbnailVisible();

	/** Get additional infos */
	public abstract String getAdditionalInfos();

	/** Is highlighted ? */
	public abstract boolean isHighlight();
}
