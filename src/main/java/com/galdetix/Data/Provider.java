/*
 * Enumerates the photo sources, each with a fixed integer index, a display name and capability
 * flags for notifying, deleting, uploading, ignoring albums and requiring login. Lookups resolve a
 * provider from its display name or from a URL, and list or array views follow declaration order.
 */
package com.galdetix.Data;

import com.galdetix.R;
import com.galdetix.Utils.TextHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/** Represents a provider */
public enum Provider implements Serializable {
	/**
	 * Arguments run: index, name, canNotify, canDeletePictures, canUploadPictures,
	 * canIgnoreAlbums, mustLogin.
	 */
	PICASA(0, "Picasa", true, false, false, false, false),
	SMUGMUG(1, "Smugmug", true, false, false, false, false),
	FLICKR(2, "Flickr", false, false, false, false, false),
	FACEBOOK(3, "Facebook", true, false, false, false, true),
	PHOTOBUCKET(4, "Photobucket", false, false, false, false, false),
	/**
	 * LOCAL's index of 100 is what getSummary uses to choose the local header.
	 */
	LOCAL(100, "Local", false, true, false, true, false);

	private int index;
	private String name;
	public int toInt() { return index; }
	@Override public String toString() { return name; }
	public String getSummary() {
		// Indexes below 100, that is every remote provider, use the accounts header, formatted
		// with the provider name.
		return TextHelper.T(index < 100 ? R.string.ui_accounts_header : R.string.ui_accounts_local_header, new Object[] { name });
	}
	private boolean canNotify;
	public boolean canNotify() { return canNotify; }
	private boolean canDeletePictures;
	public boolean canDeletePictures() { return canDeletePictures; }
	private boolean canUploadPictures;
	public boolean canUploadPictures() { return canUploadPictures; }
	private boolean canIgnoreAlbums;
	public boolean canIgnoreAlbums() { return canIgnoreAlbums; }
	private boolean mustLogin;
	public boolean mustLogin() { return mustLogin; }
	private Provider(int index, String name, boolean canNotify, boolean canDeletePictures, boolean canUploadPictures, boolean canIgnoreAlbums, boolean mustLogin) {
		this.index = index;
		this.name = name;
		this.canNotify = canNotify;
		this.canDeletePictures = canDeletePictures;
		this.canUploadPictures = canUploadPictures;
		this.canIgnoreAlbums = canIgnoreAlbums;
		this.mustLogin = mustLogin;
	}

	/** Get provider from string identifier */
	public static Provider fromName(String name) {
		// Exact, case-sensitive match on the display name; null when nothing matches.
		for (Provider p : values())
			if (p.name.equals(name))
				return p;
		return null;
	}

	/** Get an array of string containing providers name */
	public static String[] getValues() {
		String[] res = new String[values().length];
		// Filling by ordinal keeps the array in declaration order.
		for (Provider p : values())
			res[p.ordinal()] = p.name;
		return res;
	}

	/** Get provider from url */
	public static Provider fromUrl(String url) {
		if (url == null)
			return Provider.LOCAL;
		// The first substring match wins, in the order below; e.g. a URL containing "Flickr" gives
		// FLICKR, while null or unmatched URLs give LOCAL.
		url = url.toLowerCase();
		if (url.indexOf("google") >= 0)
			return PICASA;
		if (url.indexOf("smugmug") >= 0)
			return SMUGMUG;
		if (url.indexOf("flickr") >= 0)
			return FLICKR;
		if (url.indexOf("facebook") >= 0)
			return FACEBOOK;
		if (url.indexOf("photobucket") >= 0)
			return PHOTOBUCKET;
		return Provider.LOCAL;
	}


	/** Get the list of providers */
	public static List<Provider> getList() {
		// Returns a fixed-size list backed by a fresh values() array.
		return Arrays.asList(values());
	}
}
