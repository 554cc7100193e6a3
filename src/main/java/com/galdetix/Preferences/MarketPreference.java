/*
 * Preference row that, when tapped, opens the app's store listing through an ACTION_VIEW intent on
 * a market: URI.
 */
package com.galdetix.Preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

public class MarketPreference extends Preference {
	
	public MarketPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


	@Override
	protected void onClick() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=com.galdetix"));
		// If no installed app handles market: URIs, startActivity throws
		// ActivityNotFoundException, and nothing here catches it.
		getContext().startActivity(marketIntent);
	}
}
