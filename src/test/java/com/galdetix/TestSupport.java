package com.galdetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdetix.Data.ListItem;
import com.galdetix.Loaders.FileTaskLoader;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared by the tests: photos on disk, waiting for the loaders, and a clean app state. */
public final class TestSupport
{
	private TestSupport() {}

	/** A new folder under Robolectric's external storage holding a copy of stubs/data/local's albums. */
	public static File photoFolder(String name) throws Exception
	{
		File root = new File(Environment.getExternalStorageDirectory(), name);
		Path source = Paths.get("stubs/data/local");
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				File target = new File(root, source.relativize(p).toString());
				if (Files.isDirectory(p)) target.mkdirs();
				else Files.copy(p, target.toPath());
			}
		}
		return root;
	}

	/** A photo of the folder's first album. */
	public static File aPhoto(File root)
	{
		String[] albums = root.list();
		Arrays.sort(albums);
		File album = new File(root, albums[0]);
		String[] photos = album.list();
		Arrays.sort(photos);
		return new File(album, photos[0]);
	}

	/** Runs the main looper while background threads work, until done is true (at most 10 s). */
	public static void waitUntil(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Titles of a list's rows, as the adapter gives them (headers included). */
	public static String titles(ListView list)
	{
		StringBuilder titles = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.append(((ListItem) adapter.getItem(i)).getTitle()).append('|');
		return titles.toString();
	}

	/** Long-presses a list row and picks an item of its context menu, as a user does. */
	public static void contextMenu(ListView list, int position, int itemId) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists the visible items in menu order.
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId)
			{
				shadowOf(items).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + itemId);
	}

	/** Puts the device on Wi-Fi, connected or not, and lets the app's network check see it. */
	public static void wifi(boolean connected)
	{
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		FileTaskLoader.Initialize(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clears the static state the app keeps between tests (Robolectric keeps classes loaded). */
	public static void reset() throws Exception
	{
		for (String name : new String[] {"Accounts", "ExcludedFolders", "PicasaCredentials", "FacebookCredentials",
				"SmugmugCredentials", "FlickrCredentials", "PhotobucketCredentials", "Favorites", "Passwords"})
			set(Preferences.class, name, null);
		Preferences.Loaded = false;
		FileTaskLoader.clearQueue();
		for (String name : new String[] {"mContext", "mConnectivityManager", "mNetworkCheckHandler", "mExecutorService", "mHttpClient"})
			set(FileTaskLoader.class, name, null);
		// As at the process start: settings and accounts loaded from this run's files.
		Helper.initialize(RuntimeEnvironment.getApplication());
	}

	private static void set(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
