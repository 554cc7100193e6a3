/*
 * Runs the provider jobs through the app's screens with Robolectric, while the ProviderServer from
 * stubs answers every request. Each test for a single provider passes that provider's expected
 * data to signInAndBrowse or to addByNameAndBrowse. The helpers build activities, use waitUntil
 * until their asynchronous adapters are set, and then idle the main looper so that posted UI work
 * runs before the next assertion. The server is started once for the class, and the state the
 * tests build up (accounts, credentials, passwords and feed cache files) is cleared by
 * TestSupport.reset before each test.
 */
package com.galdetix;

import static com.galdetix.TestSupport.contextMenu;
import static com.galdetix.TestSupport.titles;
import static com.galdetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.Credentials;
import com.galdetix.Data.ListItem;
import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.Data.ProviderItem;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.stubs.ProviderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/**
 * The provider jobs, driven through the screens against the providers' stand-in server (stubs/): sign-in,
 * contacts, adding an account by user name, album lists, photo grids and a password-protected album.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProvidersTest
{
	/**
	 * Started before the first test and stopped after the last one, so every test in the class
	 * uses the same server.
	 */
	private static ProviderServer sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sServer = ProviderServer.start();
		sServer.setSystemProperties();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		sServer.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@Test
	public void picasa_J8_J1_J7_J10_J15() throws Exception
	{
		// The expected contact titles, each followed by "|". These 11 contacts have 11 different
		// initials, so each contact comes after a "B..."-style letter header. The other providers
		// have too few contacts for headers.
		signInAndBrowse(Provider.PICASA, "B...|Bob|C...|Carl|D...|Dina|E...|Eve|F...|Finn|G...|Gus|H...|Hana|I...|Ivan|J...|Jill|K...|Kim|L...|Lena|", "Summer Trip");
	}

	@Test
	public void flickr_J8_J1_J7_J10_J15() throws Exception
	{
		signInAndBrowse(Provider.FLICKR, "Dave|Erin|", "Beach");
	}

	@Test
	public void smugmug_J8_J1_J7_J10_J15() throws Exception
	{
		signInAndBrowse(Provider.SMUGMUG, "Grace|", "Harbor");
	}

	@Test
	public void photobucket_J8_J1_J7_J10_J15() throws Exception
	{
		signInAndBrowse(Provider.PHOTOBUCKET, "ivy|", "Party");
	}

	@Test
	public void facebook_J8_J1_J7_J10_J15() throws Exception
	{
		signInAndBrowse(Provider.FACEBOOK, "Kate Jones|Liam Brown|", "Wedding");
	}

	@Test
	public void picasa_J2_J10() throws Exception
	{
		addByNameAndBrowse(Provider.PICASA, "bob", "Mountains");
	}

	@Test
	public void flickr_J2_J10() throws Exception
	{
		addByNameAndBrowse(Provider.FLICKR, "dave", "Forest");
	}

	@Test
	public void smugmug_J2_J10() throws Exception
	{
		addByNameAndBrowse(Provider.SMUGMUG, "grace", "Desert");
	}

	@Test
	public void photobucket_J2_J10() throws Exception
	{
		addByNameAndBrowse(Provider.PHOTOBUCKET, "ivy", "Autumn");
	}

	@Test
	public void facebook_J2_J10() throws Exception
	{
		addByNameAndBrowse(Provider.FACEBOOK, "kate.jones", "Picnic");
	}

	@Test
	public void smugmug_J12() throws Exception
	{
		int index = Preferences.addAccount(new Account("frank", "Frank", Provider.SMUGMUG, false));
		AlbumListActivity albums = albums(new Intent().putExtra("ACCOUNT_INDEX", index));
		ListView list = (ListView) albums.findViewById(R.id.ListViewAlbum);
		// This is the password-protected album of the SmugMug account.
		int row = row(list, "Private");
		Album album = (Album) list.getAdapter().getItem(row);
		list.performItemClick(list.getChildAt(row), row, row);
		// Tapping a protected album asks for its password before anything opens.
		assertNull(shadowOf(albums).getNextStartedActivity());

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Types the password into the first EditText found in the dialog's view tree.
		editText(ask.getWindow().getDecorView()).setText("secret42");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, which saves the password and starts the photo
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		// The password is stored under the album's id.
		assertEquals("secret42", Preferences.getPassword(album.getId()));
		Intent open = shadowOf(albums).getNextStartedActivity();
		assertEquals(album.getId(), open.getStringExtra("ALBUM_ID"));
		assertTrue(open.getBooleanExtra("REFRESH", false));
		// The grid shows as many photos as the album says it holds.
		assertEquals(album.getNumPhotos(), photos(open).getCount());
	}

	/** A Picasa feed with whitespace between its elements, as a pretty-printed feed has it: the contact, album and photo read the same. */
	@Test
	public void picasaFeedsMayBePrettyPrinted() throws Exception
	{
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(new StringReader("<feed xmlns:gphoto='g' xmlns:exif='e'>\n"
				+ "<entry>\n <gphoto:user>ann</gphoto:user>\n <gphoto:nickname>Ann</gphoto:nickname>\n</entry>\n"
				+ "<entry>\n <title>Trip</title>\n <updated>2011-06-11T12:40:40.000Z</updated>\n <gphoto:id>7</gphoto:id>\n</entry>\n"
				+ "<entry>\n <title>Sea</title>\n <summary>Blue</summary>\n <gphoto:id>8</gphoto:id>\n <exif:tags>\n"
				+ "  <exif:fstop>2.8</exif:fstop>\n  <exif:model>S95</exif:model>\n </exif:tags>\n</entry>\n</feed>"));
		// The first nextTag moves onto <feed> and the second onto the first <entry>. Because
		// nextTag skips whitespace-only text, the indentation does not get in the way.
		xpp.nextTag();
		xpp.nextTag();
		Account account = Account.fromPicasaFeed(xpp);
		assertEquals("ann|Ann", account.getUserName() + "|" + account.getDisplayName());
		// A single nextTag then reaches the next <entry>, so the test expects each fromPicasaFeed
		// to leave the parser on the end tag of its own entry.
		xpp.nextTag();
		Album album = Album.fromPicasaFeed(xpp);
		assertEquals("Trip|7", album.getTitle() + "|" + album.getId());
		assertNotNull(album.getUpdated());
		xpp.nextTag();
		Photo photo = Photo.fromPicasaFeed(xpp);
		// The aperture comes from exif:fstop and the model from exif:model.
		assertEquals("Sea|Blue|8|2.8|S95", photo.getTitle() + "|" + photo.getSummary() + "|" + photo.getId() + "|"
				+ photo.getExifs().getAperture() + "|" + photo.getExifs().getModel());
	}

	@Test
	public void J8_offlineSignInKeepsItsError() throws Exception
	{
		TestSupport.wifi(false);
		// With Wi-Fi off, no authorization URL is built, and the reason is kept as the last error
		// until it is consumed.
		assertNull(UniversalAPI.get(Provider.SMUGMUG).getAuthorizationUrl(null));
		assertEquals(Status.RESULT_ERROR_NO_CONNECTION, UniversalAPI.get(Provider.SMUGMUG).consumeLastError());
	}

	/**
	 * J8: signs in; the credentials are saved, the own account is added and only this provider's feed cache is
	 * cleared; Go anonymous / Go authenticated. J1: after a restart with "accountsort", the own account is under
	 * "My accounts". J7: its contacts under letter headers (more than 10 letters), select all / none, Cancel,
	 * Done. J10, J15: its albums, and the photos of one.
	 */
	private void signInAndBrowse(Provider provider, String contacts, String albumTitle) throws Exception
	{
		Account someone = new Account("someone", "Someone", provider, false);
		// Same user name, but the provider differs: Flickr when the test is for Picasa, and Picasa
		// otherwise. Only the first account's cache may be cleared by the sign-in.
		Account elsewhere = new Account("someone", "Elsewhere", provider == Provider.PICASA ? Provider.FLICKR : Provider.PICASA, false);
		Preferences.addAccount(someone);
		Preferences.addAccount(elsewhere);
		File cache = cache(someone), other = cache(elsewhere);

		LoginActivity login = signIn(provider);
		// The message template has "%1%" where the provider's name goes.
		assertEquals(login.getString(R.string.msg_authentication_succeeded).replace("%1%", provider.toString()), ShadowToast.getTextOfLatestToast());
		Credentials credentials = Preferences.getCredentials(provider);
		// The signed-in user's own account is found by the credentials' user id, and its display
		// name is the nickname.
		Account own = Preferences.getAccount(credentials.getUserId(), provider);
		assertEquals(credentials.getNickname(), own.getDisplayName());
		assertFalse(cache.exists());
		assertTrue(other.exists());

		ListView providers = (ListView) login.findViewById(R.id.Login_ListViewProviders);
		ProviderItem item = (ProviderItem) providers.getAdapter().getItem(row(providers, provider.toString()));
		assertEquals("Authenticated as " + own.getDisplayName(), item.getSummary());
		// Going anonymous and then authenticated again changes only the summary, because the token
		// survives both steps.
		contextMenu(providers, row(providers, provider.toString()), R.id.item_menu_go_anonymous);
		assertTrue(Preferences.getCredentials(provider).getAnonymous());
		assertEquals("Anonymous access, click to authenticate...", item.getSummary());
		contextMenu(providers, row(providers, provider.toString()), R.id.item_menu_go_authenticated);
		assertEquals("Authenticated as " + own.getDisplayName(), item.getSummary());
		// The token is kept, so no new sign-in page opens.
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		// Access declined on the provider's page: its callback has no token, and the list is usable again.
		providers.performItemClick(null, row(providers, provider.toString()), 0);
		waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("login://com.galdetix/?error=access_denied")));
		assertTrue(providers.isEnabled());
		assertEquals(login.getString(R.string.msg_authentication_failed).replace("%1%", provider.toString()), ShadowToast.getTextOfLatestToast());

		Preferences.setBooleanValue("accountsort", true);
		TestSupport.reset();
		// The token survives TestSupport.reset, so the saved credentials outlive the restart.
		assertEquals(credentials.getToken(), Preferences.getCredentials(provider).getToken());
		UserListActivity start = Robolectric.buildActivity(UserListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView accounts = (ListView) start.findViewById(R.id.UsersListView);
		// With accountsort on, the own account and local pictures come under "My accounts", and
		// the other accounts come after "Other accounts" in display-name order. This puts the own
		// account at row 1.
		assertEquals("My accounts|" + own.getDisplayName() + "|" + start.getString(R.string.ui_local_pictures)
				+ "|Other accounts|Elsewhere|Someone|", titles(accounts));

		int before = Preferences.getNumAccounts();
		contextMenu(accounts, 1, R.id.item_menu_add_contacts);
		Intent add = shadowOf(start).getNextStartedActivityForResult().intent;
		// Select all while the contacts still load finds no rows to check.
		shadowOf(Robolectric.buildActivity(ContactsListActivity.class, add).create().get()).clickMenuItem(R.id.item_menu_selectall);
		ContactsListActivity pick = contacts(add);
		ListView list = (ListView) pick.findViewById(R.id.ContactsListView);
		assertEquals(contacts, titles(list));
		// Counts only Account rows, so letter headers are left out.
		int count = count(list, Account.class);
		shadowOf(pick).clickMenuItem(R.id.item_menu_selectall);
		assertEquals(count, list.getCheckedItemCount());
		shadowOf(pick).clickMenuItem(R.id.item_menu_selectnone);
		assertEquals(0, list.getCheckedItemCount());
		pick.findViewById(R.id.ButtonCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
		// Cancel adds no account.
		assertEquals(before, Preferences.getNumAccounts());

		// All but the first, which stays for the next time.
		pick = contacts(add);
		list = (ListView) pick.findViewById(R.id.ContactsListView);
		shadowOf(pick).clickMenuItem(R.id.item_menu_selectall);
		// Headers are not enabled, so the first enabled row is the first contact. Clicking it
		// after select all unchecks it.
		int first = row(list, null);
		list.performItemClick(list.getChildAt(first), first, first);
		String kept = ((ListItem) list.getAdapter().getItem(first)).getTitle();
		pick.findViewById(R.id.ButtonSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// For example, with 2 contacts: select all, uncheck one, Save, and exactly one account is
		// added.
		assertEquals(before + count - 1, Preferences.getNumAccounts());
		// Contacts already added are not offered again, so only the unchecked one is left.
		assertEquals(kept + "|", titles((ListView) contacts(add).findViewById(R.id.ContactsListView)));

		accounts.performItemClick(accounts.getChildAt(1), 1, 1);
		AlbumListActivity albums = albums(shadowOf(start).getNextStartedActivity());
		ListView albumList = (ListView) albums.findViewById(R.id.ListViewAlbum);
		int row = row(albumList, albumTitle);
		Album album = (Album) albumList.getAdapter().getItem(row);
		Account saved = Preferences.getAccount(own.getUserId(), provider);
		// The saved account records how many albums it has and gets a thumbnail once its album
		// list has loaded.
		assertEquals(count(albumList, Album.class), saved.getNumAlbums());
		assertNotNull(saved.getThumbnail());
		albumList.performItemClick(albumList.getChildAt(row), row, row);
		GridView grid = photos(shadowOf(albums).getNextStartedActivity());
		assertEquals(album.getNumPhotos(), grid.getCount());
		// The thumbnails download in the background, so the test waits for the first one's file.
		waitUntil(() -> ((Photo) grid.getAdapter().getItem(0)).getThumbnail().getFile().exists());
	}

	/**
	 * J2: an unknown user three times (answered with errors, which must not keep the connections), then a known
	 * one, looked up where the provider has a look-up. J10: its albums; three openings with the cache older than
	 * FeedLoader.MAXAGE each ask the server whether the feed changed, and a later fetch still gets an answer.
	 */
	private void addByNameAndBrowse(Provider provider, String known, String albumTitle) throws Exception
	{
		// Providers that require a login are signed in first, so that the look-up can run.
		if (provider.mustLogin()) signIn(provider);
		// Only Flickr and Facebook look the user name up. The other providers save the name as it
		// is.
		boolean lookUp = provider == Provider.FLICKR || provider == Provider.FACEBOOK;
		// A position of -1 opens the form for a new account.
		Intent add = new Intent().putExtra("ACCOUNT_POSITION", -1);
		int accounts = Preferences.getNumAccounts();
		for (int i = 0; i < 3; i++)
		{
			// Clearing the toasts lets the wait below see only this round's toast.
			ShadowToast.reset();
			AccountActivity form = save(add, provider, "nobody");
			if (lookUp)
			{
				waitUntil(() -> ShadowToast.getLatestToast() != null);
				assertFalse(form.isFinishing());
				assertEquals(accounts, Preferences.getNumAccounts());
			}
			else
			{
				// Nothing is looked up: the account is saved, and its albums cannot be loaded.
				Intent albums = new Intent().putExtras(shadowOf(form).getResultIntent());
				// The position of the saved account, taken from the form's result, is used as the
				// album list's ACCOUNT_INDEX.
				AlbumListActivity activity = albums(albums.putExtra("ACCOUNT_INDEX", albums.getIntExtra("ACCOUNT_POSITION", 0)));
				assertTrue(activity.isFinishing());
				assertNotNull(ShadowToast.getTextOfLatestToast());
			}
		}

		AccountActivity form = save(add, provider, known);
		waitUntil(form::isFinishing);
		int index = shadowOf(form).getResultIntent().getIntExtra("ACCOUNT_POSITION", -1);
		Account account = Preferences.getAccount(index);
		assertEquals(known, account.getUserName());
		// After a look-up the user id is the provider's id, not the name. Without a look-up the
		// two are the same.
		assertEquals(lookUp, !known.equals(account.getUserId()));
		File feed = new File(FileHelper.getFeedPath(account.getFileName("bin")));
		// Fetched, then opened three times with a cache older than MAXAGE, then fetched again.
		for (int i = 0; i < 5; i++)
		{
			// REFRESH is true only for i = 0 and i = 4. Runs 1 to 3 open without it, each after
			// the previous run has aged the cache.
			AlbumListActivity albums = albums(new Intent().putExtra("ACCOUNT_INDEX", index).putExtra("REFRESH", i % 4 == 0));
			assertFalse(albums.isFinishing());
			assertTrue(titles((ListView) albums.findViewById(R.id.ListViewAlbum)).contains(albumTitle + "|"));
			// Sets the cache back by 2 × MAXAGE, so the next opening finds it stale. The assertion
			// also proves that the cache file exists.
			assertTrue(feed.setLastModified(System.currentTimeMillis() - 2 * FeedLoader.MAXAGE));
		}
	}

	/** Signs in as a user does: Logins, the provider's row, the browser's part, then the callback. */
	private static LoginActivity signIn(Provider provider) throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ListView list = (ListView) login.findViewById(R.id.Login_ListViewProviders);
		int row = row(list, provider.toString());
		list.performItemClick(list.getChildAt(row), row, row);
		waitUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();

		WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup().get();
		WebView view = (WebView) browser.findViewById(R.id.WebView);
		String url = shadowOf(view).getLastLoadedUrl();
		// Starting the sign-in page itself leaves the browser open.
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		assertFalse(browser.isFinishing());
		// The URL from sServer.signIn ends the browser with its result.
		shadowOf(view).getWebViewClient().onPageStarted(view, sServer.signIn(url), null);
		assertTrue(browser.isFinishing());
		// Passes the browser's result to the login screen, just as the system would on its return.
		shadowOf(login).receiveResult(page.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// The provider list is disabled until the sign-in finishes.
		waitUntil(list::isEnabled);
		return login;
	}

	/** The form filled with a user name and saved. */
	private static AccountActivity save(Intent intent, Provider provider, String name)
	{
		AccountActivity form = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		((Spinner) form.findViewById(R.id.SpinnerProviders)).setSelection(Provider.getList().indexOf(provider));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) form.findViewById(R.id.EditTextUserName)).setText(name);
		form.findViewById(R.id.ButtonSave).performClick();
		// Runs what Save posted, such as a finish or the start of a look-up.
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	private static ContactsListActivity contacts(Intent intent) throws Exception
	{
		ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ContactsListView);
		// Stops waiting on an error as well, because then the activity finishes without ever
		// setting an adapter.
		waitUntil(() -> list.getAdapter() != null || activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static AlbumListActivity albums(Intent intent) throws Exception
	{
		AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ListViewAlbum);
		waitUntil(() -> list.getAdapter() != null || activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static GridView photos(Intent intent) throws Exception
	{
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.thumbGallery);
		waitUntil(() -> grid.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idle();
		return grid;
	}

	private static int count(ListView list, Class<?> type)
	{
		int count = 0;
		for (int i = 0; i < list.getCount(); i++)
			if (type.isInstance(list.getAdapter().getItem(i))) count++;
		return count;
	}

	/** The position of the row with this title; with null, of the first enabled row. */
	private static int row(AbsListView list, String title)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title == null ? list.getAdapter().isEnabled(i) : title.equals(((ListItem) list.getAdapter().getItem(i)).getTitle()))
				return i;
		// Fails the test and lists every title, so the message shows which row was missing.
		throw new AssertionError("no row " + title + " in " + titles((ListView) list));
	}

	private static EditText editText(View view)
	{
		// A depth-first search that returns the first EditText found. The match is looked up twice
		// in the child that contains it.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (editText(((ViewGroup) view).getChildAt(i)) != null) return editText(((ViewGroup) view).getChildAt(i));
		return view instanceof EditText ? (EditText) view : null;
	}

	/** The account's album list cache, written as if its albums had been loaded. */
	private static File cache(Account account) throws Exception
	{
		// The same path addByNameAndBrowse checks, so an empty file here counts as a loaded album
		// list. Only its existence is tested.
		File file = new File(FileHelper.getFeedPath(account.getFileName("bin")));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}
}
