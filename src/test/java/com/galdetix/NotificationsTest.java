/*
 * Drives NotificationService against a stub provider server that serves a private copy of the
 * stubs folder. Each test adds accounts and lets the main looper's clock run. It then joins the
 * service's worker thread and reads the album counts the service stored on the accounts, along
 * with the notifications posted. When the server-side photos change, they must be followed by
 * serve(), because the server reads its folder only once. The server is stopped after each test.
 */
package com.galdetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.galdetix.Data.Account;
import com.galdetix.Data.Provider;
import com.galdetix.Services.NotificationService;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.stubs.ProviderServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

/** Update notifications (NotificationService) against the providers' stub server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();
	/**
	 * The copy the tests modify; the original stubs folder stays untouched and is read again by
	 * newPhoto.
	 */
	private File mStubs;
	private ProviderServer mServer;
	private Application mApp;
	private ShadowNotificationManager mNotifications;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
		mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		// A copy of stubs/ whose photos the test changes.
		mStubs = mTemp.newFolder("stubs");
		Path source = Paths.get("stubs");
		// Files.walk visits each folder before its contents, so folders are created before the
		// files inside them are copied. The stubs root itself relativizes to an empty path and so
		// maps onto mStubs, which REPLACE_EXISTING lets the copy overwrite.
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.startsWith("stubs/java")) Files.copy(p, mStubs.toPath().resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		serve();
	}

	@After
	public void tearDown() throws Exception
	{
		mServer.stop();
	}

	/** (Re)starts the stub server on the copy, which it reads once. */
	private void serve() throws Exception
	{
		// The old server is stopped before a new one starts, so only one server instance is
		// running at a time.
		if (mServer != null) mServer.stop();
		mServer = ProviderServer.start(mStubs);
		mServer.setSystemProperties();
	}

	private static Account account(String user, Provider provider, boolean track)
	{
		// addAccount returns the index of the stored account. Fetching it back gives the instance
		// whose album count the service updates, so the test's reference sees the service's
		// writes.
		return Preferences.getAccount(Preferences.addAccount(new Account(user, user, provider, track)));
	}

	/** Lets time pass on the main looper, then waits for the check that it started, if any. */
	private static void pass(long millis) throws Exception
	{
		// Advancing the paused main looper fires any delayed check that is due. The check runs on
		// a thread named NotificationService, and the join waits for it so assertions see its
		// results. If no check started, no thread matches and the loop does nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("NotificationService")) thread.join();
	}

	/** A photo in a new or existing album of the copy, taken now (its EXIF dates moved to 2030). */
	private void newPhoto(String album) throws Exception
	{
		File folder = new File(mStubs, "data/picasa/alice/" + album);
		folder.mkdirs();
		// ISO-8859-1 maps each byte to exactly one char and back, so the binary JPEG survives the
		// regex round trip unchanged. listFiles()[0] is whichever file the folder lists first.
		String jpeg = new String(Files.readAllBytes(new File("stubs/data/picasa/alice/Garden").listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
		// The pattern matches EXIF's "yyyy:MM:dd HH:mm:ss" form, so every timestamp in the file is
		// rewritten.
		Files.write(new File(folder, "zz_new.jpg").toPath(), jpeg.replaceAll("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d", "2030:01:01 12:00:00").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void J37() throws Exception
	{
		// The setting is on by default: every start of the app starts the service.
		assertEquals(NotificationService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		Account alice = account("alice", Provider.PICASA, true);
		// Seen with no albums: were they checked, their albums would count as new.
		Account bob = account("bob", Provider.PICASA, false);
		Account carol = account("carol", Provider.FLICKR, true);
		bob.setNumAlbums(0);
		// Setting the counts to zero marks these two accounts as already seen, so only tracking
		// decides whether they are checked.
		carol.setNumAlbums(0);

		// Only create is called; the check schedule starts from here without an onStartCommand.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		// The first check only records what the account sees.
		pass(0);
		// The stub serves alice two albums, and the service records that count without notifying.
		assertEquals(2, alice.getNumAlbums());
		assertEquals(0, mNotifications.size());

		// On the server, one album is created and another gets a photo.
		newPhoto("New_Album");
		newPhoto("Garden");
		// Restarting the server makes it reread the copy with the two new photos.
		serve();
		// With vibration off, the defaults below hold only the sound flag.
		Preferences.setBooleanValue("vibrate", false);
		// One millisecond short of the interval, no second check has run.
		pass(NotificationService.INTERVAL - 1);
		assertEquals(0, mNotifications.size());
		// The last millisecond reaches the interval and triggers the check that finds the changes.
		pass(1);
		assertEquals(1, mNotifications.size());
		Notification notification = mNotifications.getAllNotifications().get(0);
		assertEquals(mApp.getString(R.string.msg_notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// One new album (New_Album) and one updated album (Garden) give this text.
		assertEquals("1 new and 1 updated albums", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(mApp.getString(R.string.msg_notification_short), notification.tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UserListActivity.class.getName(), open.getComponent().getClassName());
		// The stored count moves to the new total, so the next check will not report the same
		// album again.
		assertEquals(3, alice.getNumAlbums());
		assertEquals(0, bob.getNumAlbums());
		assertEquals(0, carol.getNumAlbums());

		// Turned off, the service is stopped, and no check follows.
		Preferences.setBooleanValue("notifications", false);
		// Initialising again rereads the setting; with notifications off, it stops the service
		// instead of starting it.
		Helper.initialize(mApp);
		assertEquals(NotificationService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		alice = Preferences.getAccount("alice", Provider.PICASA);
		// Resetting the count would make any further check store a new value, so an unchanged zero
		// after a full interval shows no check ran.
		alice.setNumAlbums(0);
		pass(NotificationService.INTERVAL);
		assertEquals(0, alice.getNumAlbums());
	}

	@Test
	public void checksOnlyOnWifiAndExternalPowerWhenSet() throws Exception
	{
		Account alice = account("alice", Provider.PICASA, true);
		Preferences.setBooleanValue("wifionly", true);
		Preferences.setBooleanValue("pluggedonly", true);
		// The battery state arrives as a sticky broadcast, so the service can read it when it
		// starts without registering first.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		Robolectric.buildService(NotificationService.class).create();
		// The mobile network.
		pass(0);
		// -1 is the count of an account that has never been checked. The default network in the
		// test environment is not Wi-Fi, so the check is skipped.
		assertEquals(-1, alice.getNumAlbums());

		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Wi-Fi is now connected but power is unplugged, so one condition still fails and the
		// count stays at -1.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		pass(NotificationService.INTERVAL);
		assertEquals(-1, alice.getNumAlbums());

		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		pass(NotificationService.INTERVAL);
		// With both conditions met, the next interval's check records alice's two albums.
		assertEquals(2, alice.getNumAlbums());
	}
}
