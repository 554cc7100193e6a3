package com.galdetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen (EditPreferencesActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void J30() throws Exception
	{
		UserListActivity accounts = Robolectric.buildActivity(UserListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(R.style.GaldeTixDark, accounts.getThemeResId());
		shadowOf(accounts).clickMenuItem(R.id.item_menu_settings);
		ShadowActivity.IntentForResult open = shadowOf(accounts).getNextStartedActivityForResult();

		PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(EditPreferencesActivity.class, open.intent).setup().get();
		for (String key : ("theme anim whiteframe tilted honorrotation showinfo showinfofull bmpfactor ssdelay lwdelay thumbsize "
				+ "favorites local accountsort nomedia notifications vibrate sound wifionly pluggedonly limitcache sizecache sdcard savepath").split(" "))
			assertNotNull(key, settings.findPreference(key));

		// The user picks the light theme; the account list shows it on return.
		ListPreference theme = (ListPreference) settings.findPreference("theme");
		theme.setValue(theme.getEntryValues()[1].toString());
		settings.finish();
		shadowOf(accounts).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		Intent restart = shadowOf(accounts).getNextStartedActivity();
		Activity again = Robolectric.buildActivity(UserListActivity.class, restart).setup().get();
		assertEquals(R.style.GaldeTixLight, again.getThemeResId());
	}
}
