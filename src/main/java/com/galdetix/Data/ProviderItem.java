package com.galdetix.Data;

import com.galdetix.Utils.Preferences;

/** Represents a provider for the mini preferences (used in the list) */
public class ProviderItem extends ThumbnailItem {

	private Provider provider;

	/** Factory method */
	public static ProviderItem fromProvider(Provider provider) {
		ProviderItem instance = new ProviderItem();

		instance.provider = provider;

		return instance;
	}

	/** Get the summary */
	@Override
	public String getSummary() {
		// Credentials are read from preferences on every call, so the summary reflects the current
		// login.
		Credentials credentials = Preferences.getCredentials(this.provider);
		// No credentials, or anonymous ones, both show the anonymous prompt.
		return credentials != null && !credentials.getAnonymous() ?
				"Authenticated as " + credentials.getNickname() :
				"Anonymous access, click to authenticate...";
	}

	/** Get the thumbnail */
	@Override
	public Image getThumbnail() {
		// Providers have no image, and getThumbnailVisible hides the slot.
		return null;
	}

	/** Is high light ? */
	@Override
	public boolean isHighlight() {
		return false;
	}

	/** Get the title */
	@Override
	public String getTitle() {
		return this.provider.toString();
	}

	/** Is thumbnail visible ? */
	@Override
	public boolean getThumbnailVisible() {
		return false;
	}

	/** Get additional information */
	@Override
	public String getAdditionalInfos() {
		return null;
	}

	/** Get provider */
	public Provider getProvider() {
		return this.provider;
	}

}
