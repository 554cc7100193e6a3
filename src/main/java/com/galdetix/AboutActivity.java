/*
 * Shows the help layout as a screen of its own, titled with the localized prefs_about string, and
 * does nothing more.
 */
package com.galdetix;

import android.os.Bundle;

import com.galdetix.Utils.TextHelper;

public class AboutActivity extends GaldeTixActivity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.help);
	    setTitle(TextHelper.T(R.string.prefs_about));
	}
}
