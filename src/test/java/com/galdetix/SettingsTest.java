/*
 * Drives the settings screen under Robolectric and checks what its preferences do to the app's
 * stored state. Each test starts from a reset app with one local account over a fresh copy of the
 * photo tree. The helpers open that account's album list, which fills the feed cache, open the
 * settings activity, and tap a preference by its title, optionally confirming the alert it raises.
 * Several tests call reset() again afterwards to reload the preferences from disk as a new process
 * would, so they check both the in-memory result and what was saved.
 */
package com.galdetix;

import static com.galdetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen (EditPreferencesActivity) and the actions of its preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest
{
	private File mPhotos;
	/**
	 * Slot returned by addAccount; it is passed as the ACCOUNT_INDEX extra and used to read the
	 * account back.
	 */
	private int mIndex;

	@Before
	public void setUp() throws Exception
	{
		// Reset comes first so that the account is added to freshly loaded preferences rather than
		// to state left by an earlier test in the same loaded classes.
		TestSupport.reset();
		mPhotos = TestSupport.photoFolder("photos");
		mIndex = Preferences.addAccount(new Account(mPhotos.getAbsolutePath(), "Mine", Provider.LOCAL, false));
	}

	private AlbumListActivity albums() throws Exception
	{
		// Waiting for the adapter means the account's albums have finished loading, which J31
		// needs for the cache file to exist.
		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, new Intent().putExtra("ACCOUNT_INDEX", mIndex)).setup().get();
		waitUntil(() -> ((ListView) albums.findViewById(R.id.ListViewAlbum)).getAdapter() != null);
		return albums;
	}

	private static PreferenceActivity settings(Intent intent)
	{
		PreferenceActivity settings = Robolectric.buildActivity(EditPreferencesActivity.class, intent).setup().get();
		// Idling runs the work posted while the activity was set up, so the preference list is
		// filled before click() searches it.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** Taps the preference with this title in the settings list. */
	private static Preference click(PreferenceActivity settings, int title)
	{
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Rows that are not Preference objects are skipped; a match is by the displayed title
		// string, so the first preference with that title wins.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && settings.getString(title).equals(((Preference) rows.getItem(i)).getTitle()))
			{
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) rows.getItem(i);
			}
		// A missing or renamed title fails here with its text rather than with a null later.
		throw new AssertionError("no preference " + settings.getString(title));
	}

	/** Taps the preference and confirms its dialog. */
	private static void clickAndConfirm(int title)
	{
		PreferenceActivity settings = settings(new Intent());
		click(settings, title);
		// The alert taken here is the one the tapped preference just showed; idling afterwards
		// lets the confirmed action's posted work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void J30() throws Exception
	{
		UserListActivity accounts = Robolectric.buildActivity(UserListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// After reset the account list uses the dark theme, which makes the later switch to light
		// visible.
		assertEquals(R.style.GaldeTixDark, accounts.getThemeResId());
		shadowOf(accounts).clickMenuItem(R.id.item_menu_settings);
		ShadowActivity.IntentForResult open = shadowOf(accounts).getNextStartedActivityForResult();

		PreferenceActivity settings = settings(open.intent);
		// Each key is also the assertion message, so a missing preference is named in the failure.
		for (String key : ("theme anim whiteframe tilted honorrotation showinfo showinfofull bmpfactor ssdelay lwdelay thumbsize "
				+ "favorites local accountsort nomedia notifications vibrate sound wifionly pluggedonly limitcache sizecache sdcard savepath").split(" "))
			assertNotNull(key, settings.findPreference(key));

		// The user picks the light theme; the account list shows it on return.
		ListPreference theme = (ListPreference) settings.findPreference("theme");
		// Entry value 1 is the choice that the final assertion expects to give GaldeTixLight.
		theme.setValue(theme.getEntryValues()[1].toString());
		settings.finish();
		// Even a cancelled result makes the account list start itself again; the restart intent is
		// then used to build the new instance.
		shadowOf(accounts).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		Intent restart = shadowOf(accounts).getNextStartedActivity();
		Activity again = Robolectric.buildActivity(UserListActivity.class, restart).setup().get();
		assertEquals(R.style.GaldeTixLight, again.getThemeResId());
	}

	@Test
	public void J30AlbumListRestartsOnReturn() throws Exception
	{
		AlbumListActivity albums = albums();
		shadowOf(albums).clickMenuItem(R.id.item_menu_settings);
		ShadowActivity.IntentForResult open = shadowOf(albums).getNextStartedActivityForResult();
		assertEquals(EditPreferencesActivity.class.getName(), open.intent.getComponent().getClassName());
		shadowOf(albums).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		// The album list finishes itself on return and relaunches with the same ACCOUNT_INDEX, so
		// the account shown does not change.
		assertTrue(albums.isFinishing());
		Intent restart = shadowOf(albums).getNextStartedActivity();
		assertEquals(AlbumListActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(mIndex, restart.getIntExtra("ACCOUNT_INDEX", -1));
	}

	@Test
	public void J31() throws Exception
	{
		albums();
		// The cache file name comes from the account with a "bin" suffix under the feed path; it
		// exists only because albums() loaded the list first.
		File cache = new File(FileHelper.getFeedPath(Preferences.getAccount(mIndex).getFileName("bin")));
		assertTrue(cache.exists());
		clickAndConfirm(R.string.prefs_clear);
		// Clearing runs behind a progress dialog, so the test polls until that dialog is gone
		// before checking the file.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertFalse(cache.exists());
		// The accounts are no cache: they are there after the next start.
		TestSupport.reset();
		// The account's display name surviving a reload shows that clearing the cache left the
		// saved accounts alone.
		assertEquals("Mine", Preferences.getAccount(mIndex).getDisplayName());
	}

	@Test
	public void J32() throws Exception
	{
		String folder = new File(mPhotos, "Camera").getAbsolutePath();
		Preferences.excludeFolder(folder);
		clickAndConfirm(R.string.prefs_clear_ignored);
		assertFalse(Preferences.isExcludedFolder(folder));
		// Reloading after the clear shows that the removal of the excluded folder was saved, not
		// only dropped from memory.
		TestSupport.reset();
		assertFalse(Preferences.isExcludedFolder(folder));
	}

	@Test
	public void J33() throws Exception
	{
		Preferences.excludeFolder(mPhotos.getAbsolutePath());
		// Clearing the preferences leaves exactly one account, the local one at index 0, and drops
		// the excluded photo root as well.
		clickAndConfirm(R.string.prefs_clear_prefs);
		// Only the Local pictures entry is left, at once and after the next start.
		assertEquals(1, Preferences.getNumAccounts());
		assertEquals(Provider.LOCAL, Preferences.getAccount(0).getProvider());
		TestSupport.reset();
		assertEquals(1, Preferences.getNumAccounts());
		assertEquals(Provider.LOCAL, Preferences.getAccount(0).getProvider());
		assertFalse(Preferences.isExcludedFolder(mPhotos.getAbsolutePath()));
	}

	@Test
	public void J34() throws Exception
	{
		PreferenceActivity settings = settings(new Intent());
		click(settings, R.string.prefs_market);
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market link is built from the running package name, so it follows whatever package
		// the app is built as.
		assertEquals(Uri.parse("market://details?id=" + settings.getPackageName()), market.getData());
	}

	@Test
	public void J35() throws Exception
	{
		// Without a dump there is nothing to send.
		assertFalse(click(settings(new Intent()), R.string.prefs_sendprefs).isEnabled());
		// A feed that fails to parse leaves a dump, as FeedLoader writes it, before any image is cached.
		File feed = File.createTempFile("feed", ".xml");
		// The dump is written with the parse-failure status and the exception; the test later
		// relies only on its text containing the exception message.
		Helper.dumpError(Status.RESULT_ERROR_PARSING_FAILED, new Exception("bad feed"), feed);

		// A second screen is built after the dump exists; on this one the tap starts a chooser
		// instead of being refused.
		PreferenceActivity settings = settings(new Intent());
		click(settings, R.string.prefs_sendprefs);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent as its EXTRA_INTENT, and that intent carries
		// the dump as EXTRA_STREAM, read back by its file path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri dump = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new String(Files.readAllBytes(new File(dump.getPath()).toPath())).contains("bad feed"));
	}

	@Test
	public void J36() throws Exception
	{
		PreferenceActivity settings = settings(new Intent());
		click(settings, R.string.prefs_about);
		Intent about = shadowOf(settings).getNextStartedActivity();
		Activity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about page is built from the intent the tap started and shows the about title and
		// the author string.
		assertEquals(page.getString(R.string.prefs_about), ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals(page.getString(R.string.app_author), ((TextView) page.findViewById(R.id.TextView04)).getText().toString());
	}
}
