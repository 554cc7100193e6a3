/*
 * Robolectric tests that drive the account list (UserListActivity) and the account form
 * (AccountActivity) through their widgets and menus. Each test starts from TestSupport.reset and a
 * new "photos" folder. open() idles the main looper after setup so work posted at startup has run
 * before any assertion. Accounts are made either straight through Preferences (addLocal) or by
 * filling and saving the form (save). A saved form's result is handed back to the list with
 * receiveResult, and the list's reaction is read from the AlbumListActivity intent it starts,
 * through its ACCOUNT_INDEX and REFRESH extras.
 */
package com.galdetix;

import static com.galdetix.TestSupport.contextMenu;
import static com.galdetix.TestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galdetix.Data.Account;
import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.Preferences;
import com.galdetix.Widgets.CheckableListItem;
import com.galdetix.Widgets.ListItemAdapter;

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
import org.robolectric.shadows.ShadowToast;

/** Start and accounts: UserListActivity and AccountActivity with Local accounts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest
{
	/**
	 * Photo folder made for each test; it serves as a Local account's folder and as the source of
	 * a favorite photo.
	 */
	private File mPhotos;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		mPhotos = TestSupport.photoFolder("photos");
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		// setup() takes the activity through create, start and resume; idling afterwards runs what
		// those steps posted, so list rows exist when the test reads them.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static UserListActivity userList()
	{
		return open(UserListActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private static ListView accounts(Activity activity)
	{
		return (ListView) activity.findViewById(R.id.UsersListView);
	}

	/** Fills the account form and saves it. */
	private static AccountActivity save(Intent intent, int provider, String folder, String name)
	{
		AccountActivity form = open(AccountActivity.class, intent);
		((Spinner) form.findViewById(R.id.SpinnerProviders)).setSelection(provider);
		// Idling here lets whatever the spinner selection posts run before the text fields are
		// filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) form.findViewById(R.id.EditTextUserName)).setText(folder);
		((EditText) form.findViewById(R.id.EditTextDisplayName)).setText(name);
		// Saving either shows a toast and keeps the form open, or sets a result and finishes; the
		// idle runs the click's posted work before the caller checks which one happened.
		form.findViewById(R.id.ButtonSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	private static int local()
	{
		// The spinner is set by position, so Local's place in the provider list is looked up
		// rather than fixed.
		return Provider.getList().indexOf(Provider.LOCAL);
	}

	private int addLocal(String name) throws Exception
	{
		// Skips the form: the account is stored directly with tracking off, and its index is
		// returned to compare with intent extras.
		return Preferences.addAccount(new Account(TestSupport.photoFolder(name).getAbsolutePath(), name, Provider.LOCAL, false));
	}

	@Test
	public void J1() throws Exception
	{
		UserListActivity activity = userList();
		ListView list = accounts(activity);
		// With no account added, the list holds the Local header, shown by its summary, and the
		// "local pictures" row; titles() joins row titles, each followed by "|".
		assertEquals(Provider.LOCAL.getSummary() + "|" + activity.getString(R.string.ui_local_pictures) + "|", titles(list));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.NoAccountsTextView).getVisibility());
		// Switched to checkable after its rows were shown, the list makes check rows instead of reusing them.
		ListItemAdapter adapter = (ListItemAdapter) list.getAdapter();
		adapter.setCheckable(true);
		adapter.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is the first row under the header, so its class shows which kind of row the
		// adapter built.
		assertTrue(list.getChildAt(1) instanceof CheckableListItem);

		// An account and a favorite added elsewhere show when the window gets focus back.
		addLocal("Trips");
		// Stored behind the activity's back; nothing shows until the focus event below reloads the
		// list.
		Preferences.setFavoritePhoto(Photo.fromLocalFile(TestSupport.aPhoto(mPhotos)), 1);
		activity.onWindowFocusChanged(true);
		String shown = titles(list);
		// Favorites come first, their header and then their row, ahead of the account groups.
		assertTrue(shown, shown.startsWith(activity.getString(R.string.ui_jp_favorites) + "|" + activity.getString(R.string.msg_fav_title) + "|"));
		assertTrue(shown, shown.contains("|Trips|"));
		assertEquals(View.GONE, activity.findViewById(R.id.NoAccountsTextView).getVisibility());
	}

	@Test
	public void J2() throws Exception
	{
		UserListActivity activity = userList();
		shadowOf(activity).clickMenuItem(R.id.item_menu_add);
		ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
		// The lookup's default of 0 makes sure the -1 that marks a new account really comes from
		// the intent.
		assertEquals(-1, add.intent.getIntExtra("ACCOUNT_POSITION", 0));

		// A folder of one space counts as empty, so this save is refused.
		AccountActivity form = save(add.intent, local(), " ", "");
		assertEquals(activity.getString(R.string.msg_alert_empty_account_fields), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		form = save(add.intent, local(), mPhotos.getAbsolutePath(), "Mine");
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// Index 1, not 0: one account is already there after reset, which is also why the next
		// test counts 2.
		Account account = Preferences.getAccount(1);
		assertEquals(mPhotos.getAbsolutePath(), account.getUserName());
		assertEquals(Provider.LOCAL, account.getProvider());
		assertFalse(account.isTracked());

		// Back in the list, the new account's albums open, fetched anew.
		shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		// Given RESULT_OK, the list opens the saved account's albums at once, with REFRESH true so
		// they are read from disk.
		Intent albums = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlbumListActivity.class.getName(), albums.getComponent().getClassName());
		assertEquals(1, albums.getIntExtra("ACCOUNT_INDEX", -1));
		assertTrue(albums.getBooleanExtra("REFRESH", false));
	}

	@Test
	public void addingTheSameFolderTwiceKeepsOneAccount() throws Exception
	{
		// One intent for both saves, so each is a new-account save of the same folder.
		Intent add = new Intent().putExtra("ACCOUNT_POSITION", -1);
		save(add, local(), mPhotos.getAbsolutePath(), "One");
		AccountActivity again = save(add, local(), mPhotos.getAbsolutePath(), "Two");
		// The second save adds nothing and returns the existing account's position, 1.
		assertEquals(1, shadowOf(again).getResultIntent().getIntExtra("ACCOUNT_POSITION", -1));
		assertEquals(2, Preferences.getNumAccounts());
	}

	@Test
	public void J3() throws Exception
	{
		int index = addLocal("Old");
		File moved = TestSupport.photoFolder("New");
		UserListActivity activity = userList();
		// Row 1 holds the account just added, as the ACCOUNT_POSITION check below confirms.
		contextMenu(accounts(activity), 1, R.id.item_menu_edit);
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(index, edit.intent.getIntExtra("ACCOUNT_POSITION", -1));

		AccountActivity form = open(AccountActivity.class, edit.intent);
		// An existing account's provider is locked; only its folder and name can change.
		assertFalse(form.findViewById(R.id.SpinnerProviders).isEnabled());
		assertTrue(((EditText) form.findViewById(R.id.EditTextUserName)).getText().toString().endsWith("/Old"));
		form = save(edit.intent, local(), moved.getAbsolutePath(), "Old");
		assertEquals(moved.getAbsolutePath(), Preferences.getAccount(index).getUserName());
		// Still two accounts: the edit replaced the folder at the same index.
		assertEquals(2, Preferences.getNumAccounts());

		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		Intent albums = shadowOf(activity).getNextStartedActivity();
		assertEquals(index, albums.getIntExtra("ACCOUNT_INDEX", -1));
		assertTrue(albums.getBooleanExtra("REFRESH", false));

		// An untracked account of a provider that can notify stays untracked in the form and when saved.
		int picasa = Preferences.addAccount(new Account("ann", "Ann", Provider.PICASA, false));
		form = open(AccountActivity.class, new Intent().putExtra("ACCOUNT_POSITION", picasa));
		// The track box follows the stored flag, even for a provider that can notify.
		assertFalse(((CheckBox) form.findViewById(R.id.CheckBoxTrack)).isChecked());
		form.findViewById(R.id.ButtonSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Preferences.getAccount(picasa).isTracked());
	}

	@Test
	public void J4() throws Exception
	{
		addLocal("Trips");
		Preferences.addAccount(new Account("ann", "Ann", Provider.PICASA, true));
		Preferences.addAccount(new Account("bob", "Bob", Provider.PICASA, true));
		UserListActivity activity = userList();
		ListView list = accounts(activity);
		// Local pictures, Trips under the Local header; Bob, Ann under the Picasa header.
		assertEquals(titles(list), 6, list.getCount());

		// Row 4 is Bob's; the confirm message names the user name "bob", not the display name.
		contextMenu(list, 4, R.id.item_menu_remove);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("bob"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Four accounts before, Bob removed, three left.
		assertEquals(3, Preferences.getNumAccounts());
		activity.onWindowFocusChanged(true);
		// The list reloads only on the focus event: 6 rows become 5.
		assertEquals(5, list.getCount());

		contextMenu(list, 4, R.id.item_menu_remove_all);
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling "remove all" leaves the count at 3.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, Preferences.getNumAccounts());
		contextMenu(list, 4, R.id.item_menu_remove_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onWindowFocusChanged(true);
		// From 3 accounts to 2 and from 5 rows to 3: Ann's row and the Picasa header go, while the
		// Local group stays.
		assertEquals(2, Preferences.getNumAccounts());
		assertEquals(3, list.getCount());
	}

	@Test
	public void J5() throws Exception
	{
		int index = addLocal("Trips");
		File trips = new File(Preferences.getAccount(index).getUserName());
		UserListActivity activity = userList();
		ListView list = accounts(activity);
		// A plain click opens the albums with REFRESH false, so the kept album list is used.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlbumListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(index, open.getIntExtra("ACCOUNT_INDEX", -1));
		assertFalse(open.getBooleanExtra("REFRESH", true));
		String before = albums(open);

		// A folder added since is not in the kept list; Refresh reads the disk again.
		File lake = new File(trips, "Lake");
		lake.mkdirs();
		Files.copy(TestSupport.aPhoto(trips).toPath(), new File(lake, "a.jpg").toPath());
		// Without a refresh the new "Lake" folder is not seen; the titles match the snapshot taken
		// before it was made.
		assertEquals(before, albums(open));
		// The Refresh menu item starts the album screen again, this time with REFRESH true.
		contextMenu(list, 1, R.id.item_menu_refresh);
		Intent refresh = shadowOf(activity).getNextStartedActivity();
		assertEquals(index, refresh.getIntExtra("ACCOUNT_INDEX", -1));
		assertTrue(refresh.getBooleanExtra("REFRESH", false));
		assertTrue(albums(refresh).contains("Lake"));
	}

	/** Titles of the albums the album screen shows for this intent. */
	private static String albums(Intent intent) throws Exception
	{
		AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.ListViewAlbum);
		// The adapter is set only once the albums have loaded, so the wait keeps titles() from
		// running before that.
		TestSupport.waitUntil(() -> list.getAdapter() != null);
		return titles(list);
	}
}
