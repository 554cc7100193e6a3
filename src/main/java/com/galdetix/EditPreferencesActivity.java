package com.galdetix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;

/**
 * Settings screen (res/xml/preferences.xml). Callers restart themselves on return, so changes
 * apply there.
 */
public class EditPreferencesActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// As in GaldeTixActivity: the custom preferences' dialogs need TextHelper's context.
		Helper.initialize(this);
		setTheme(Preferences.getThemeSetting());
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
