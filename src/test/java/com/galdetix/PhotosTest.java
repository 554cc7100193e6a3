/*
 * Exercises PhotoListActivity on a Local account whose single album folder has a space in its
 * path, using native Robolectric graphics so that drawn pixels can be read. Most tests open the
 * screen through open, which waits for the grid to load. They then act through taps, context menus
 * and touch events and check what is drawn or stored. The helpers compare colours with a
 * tolerance, because the stub photos are plain colours that scaling can shift slightly. Other
 * tests go through the user and album lists for picking, favourites and album context actions.
 */
package com.galdetix;

import static com.galdetix.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;
import com.galdetix.Data.Account;
import com.galdetix.Data.Image;
import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.GraphicsHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Widgets.PhotoNavigatorState;
import com.galdetix.Widgets.PhotoNavigatorView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo screen (PhotoListActivity) on a Local account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest
{
	/**
	 * The folder that holds the first stub photo; its absolute path is the ALBUM_ID every intent
	 * here uses.
	 */
	private File mAlbum;
	private int mIndex;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		// A space in the album's path, as a suggestion's data may hold.
		File root = TestSupport.photoFolder("my photos");
		mAlbum = TestSupport.aPhoto(root).getParentFile();
		// The account's user name is the root path, and "Mine" is its shown name, which appears in
		// titles and toasts.
		mIndex = Preferences.addAccount(new Account(root.getAbsolutePath(), "Mine", Provider.LOCAL, false));
	}

	private Intent album()
	{
		return new Intent().putExtra("ALBUM_ID", mAlbum.getAbsolutePath()).putExtra("ACCOUNT_INDEX", mIndex);
	}

	/** Starts the photo screen with the intent and waits for its grid. */
	static PhotoListActivity open(Intent intent) throws Exception
	{
		PhotoListActivity activity = Robolectric.buildActivity(PhotoListActivity.class, intent).setup().get();
		// A screen that closes itself never gets an adapter, so isFinishing ends the wait too.
		waitUntil(() -> grid(activity).getAdapter() != null || activity.isFinishing());
		return activity;
	}

	static GridView grid(Activity activity)
	{
		return (GridView) activity.findViewById(R.id.thumbGallery);
	}

	static List<Photo> shown(Activity activity)
	{
		List<Photo> photos = new ArrayList<Photo>();
		// Items are read from the adapter rather than from child views, so photos scrolled out of
		// view still count.
		for (int i = 0; i < grid(activity).getAdapter().getCount(); i++)
			photos.add((Photo) grid(activity).getAdapter().getItem(i));
		return photos;
	}

	static int count(File album)
	{
		// Only names ending in lower-case ".jpg" are counted, so this matches the grid only while
		// the stub photos use that extension.
		return album.list((d, n) -> n.endsWith(".jpg")).length;
	}

	/** Taps a grid cell, as a user opens a photo. */
	static void tap(Activity activity, int position)
	{
		// Idling first lets the grid lay out its children, so getChildAt returns a view. Idling
		// afterwards runs the work that the click posts.
		shadowOf(Looper.getMainLooper()).idle();
		grid(activity).performItemClick(grid(activity).getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean full(Activity activity)
	{
		ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.MainViewSwitcher);
		// The switcher shows either the grid or the full-screen view, so any other current view
		// means a photo is open.
		return switcher.getCurrentView() != grid(activity);
	}

	/** The colour at a point of the full-screen photo view, as drawn. */
	static int pixel(Activity activity, int dx)
	{
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.findViewById(R.id.FirstPhotoView);
		// The view is drawn into an offscreen bitmap of its own size. dx counts from the centre,
		// so it must stay within half the width.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(view.getWidth() / 2 + dx, view.getHeight() / 2);
	}

	static boolean near(int a, int b)
	{
		// Each channel may differ by up to 15. For example, red values of 200 and 215 are near,
		// while 200 and 216 are not.
		return Math.abs(Color.red(a) - Color.red(b)) < 16 && Math.abs(Color.green(a) - Color.green(b)) < 16 && Math.abs(Color.blue(a) - Color.blue(b)) < 16;
	}

	/** The colour of a photo's file (the stub photos are plain colours). */
	static int colour(Photo photo)
	{
		// The file is decoded at full size, and its centre pixel stands for the whole
		// plain-coloured photo.
		Bitmap bitmap = BitmapFactory.decodeFile(photo.getImageLarge().getFile().getAbsolutePath());
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Long-presses a grid cell (or the full photo for -1); returns the menu's visible items, after picking itemId (0: none). */
	static List<Integer> contextMenu(Activity activity, int position, int itemId)
	{
		shadowOf(Looper.getMainLooper()).idle();
		if (position < 0)
			activity.findViewById(R.id.FirstPhotoView).showContextMenu();
		else
			grid(activity).showContextMenuForChild(grid(activity).getChildAt(position));
		// The context menu is shown as an alert dialog whose list items are the menu items, in
		// menu order.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < items.getCount(); i++)
			ids.add(((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId());
		if (itemId != 0)
			shadowOf(items).performItemClick(ids.indexOf(itemId));
		// The menu is dismissed even after a pick, so the next context menu starts from a fresh
		// dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return ids;
	}

	static String details(Activity activity)
	{
		ViewGroup table = (ViewGroup) activity.findViewById(R.id.DetailsTable);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			// The label and value are joined with no separator, one row per line; the details
			// assertions match on that exact text.
			text.append(((TextView) row.getChildAt(0)).getText()).append(((TextView) row.getChildAt(1)).getText()).append('\n');
		}
		return text.toString();
	}

	private static String toast(Activity activity, int resId, String arg)
	{
		// The app's strings mark their argument with "%1%" rather than a format specifier, so a
		// plain replace rebuilds the expected text.
		return activity.getString(resId).replace("%1%", arg);
	}

	static void setting(String key, String value)
	{
		// commit writes synchronously, so a screen opened next reads the new value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	/** Lets the view's animations (300 ms, springs a little longer) run to their end. */
	static void settle() throws Exception
	{
		// This gives about 800 ms of wall time, longer than the animations, and idles the main
		// looper after each 20 ms step so queued frames run.
		for (int i = 0; i < 40; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A finger's press at the middle of the view, through the window as a user's. */
	private static void press(Activity activity, View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The centre point is in window coordinates, so when it is sent to the decor view the
		// hierarchy decides which view receives it. That is how the zoom test shows nothing covers
		// the buttons.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View view, long start, float... xs)
	{
		long t = start;
		// All points share y 150. Moves are spaced 10 ms apart, so the sequence's speed decides
		// between a pan and a swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(start, t, MotionEvent.ACTION_DOWN, xs[0], 150, 0));
		for (int i = 1; i < xs.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, t += 10, MotionEvent.ACTION_MOVE, xs[i], 150, 0));
		// The finger lifts at the last x, 10 ms after the final move.
		view.dispatchTouchEvent(MotionEvent.obtain(start, t + 10, MotionEvent.ACTION_UP, xs[xs.length - 1], 150, 0));
	}

	@Test
	public void J15() throws Exception
	{
		// The album as the album list opens it: progress while the list loads, then the grid.
		PhotoListActivity activity = open(album());
		View progress = activity.findViewById(R.id.ProgressViewPhoto);
		// The progress view is gone once the grid has loaded.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(activity.getString(R.string.ui_loading_photos), ((TextView) progress.findViewById(R.id.Progress_TitleView)).getText().toString());
		assertEquals(toast(activity, R.string.ui_photos_list, "Mine"), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		// The grid shows one cell per .jpg file in the album folder.
		assertEquals(count(mAlbum), shown(activity).size());
	}

	@Test
	public void J6() throws Exception
	{
		PhotoListActivity activity = open(album());
		Photo photo = shown(activity).get(0);
		// Adding the favourite persists it, so the user list opened next can show it.
		contextMenu(activity, 0, R.id.item_menu_add_fav);

		UserListActivity users = Robolectric.buildActivity(UserListActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) users.findViewById(R.id.UsersListView);
		// The second row opens the favourites list, as the title check shows.
		list.performItemClick(list.getChildAt(1), 1, 1);
		PhotoListActivity favorites = open(shadowOf(users).getNextStartedActivity());
		assertEquals(toast(favorites, R.string.ui_photos_list, favorites.getString(R.string.ui_favorites)),
				((TextView) favorites.findViewById(R.id.title)).getText().toString());
		// The favourites hold exactly the photo that was added, compared by Photo equality rather
		// than identity.
		assertEquals(Collections.singletonList(photo), shown(favorites));
		// The favorites are no account, so they get no account thumbnail.
		assertFalse(contextMenu(favorites, 0, 0).contains(R.id.item_menu_set_account_thumbnail));
	}

	@Test
	public void J9() throws Exception
	{
		Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
		UserListActivity users = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
		// A pick request is announced with a toast as soon as the user list starts.
		assertEquals(users.getString(R.string.msg_navigate_to_select), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) users.findViewById(R.id.UsersListView);
		for (int i = 0; i < list.getCount(); i++)
			if (Integer.valueOf(mIndex).equals(list.getChildAt(i).getTag()))
				list.performItemClick(list.getChildAt(i), i, i);
		Intent toAlbums = shadowOf(users).getNextStartedActivityForResult().intent;

		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, toAlbums).setup().get();
		ListView albumList = (ListView) albums.findViewById(R.id.ListViewAlbum);
		waitUntil(() -> albumList.getAdapter() != null);
		for (int i = 0; i < albumList.getCount(); i++)
			if (albumList.getAdapter().getItem(i) instanceof com.galdetix.Data.Album
					&& ((com.galdetix.Data.Album) albumList.getAdapter().getItem(i)).getId().equals(mAlbum.getAbsolutePath()))
				albumList.performItemClick(albumList.getChildAt(i), i, i);
		Intent toPhotos = shadowOf(albums).getNextStartedActivityForResult().intent;
		// The pick action is passed down to the photo screen, which is what enables its select
		// item.
		assertEquals(Intent.ACTION_PICK, toPhotos.getAction());

		PhotoListActivity photos = open(toPhotos);
		assertEquals(photos.getString(R.string.msg_select_photo), ShadowToast.getTextOfLatestToast());
		tap(photos, 1);
		Photo photo = shown(photos).get(1);
		// Select is picked from the full-view menu, and picking it finishes the screen with a
		// result.
		assertTrue(contextMenu(photos, -1, R.id.item_menu_select_photo).contains(R.id.item_menu_select_photo));
		assertTrue(photos.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());

		// Each screen hands the result on to its caller.
		shadowOf(albums).receiveResult(toPhotos, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
		shadowOf(users).receiveResult(toAlbums, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
		// The final result is the file URI of the large image chosen two screens down.
		assertEquals(Uri.fromFile(photo.getImageLarge().getFile()), shadowOf(users).getResultIntent().getData());
	}

	@Test
	public void J14() throws Exception
	{
		AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, new Intent().putExtra("ACCOUNT_INDEX", mIndex)).setup().get();
		ListView list = (ListView) albums.findViewById(R.id.ListViewAlbum);
		waitUntil(() -> list.getAdapter() != null);
		int row = 0;
		while (!(list.getAdapter().getItem(row) instanceof com.galdetix.Data.Album)) row++;
		int count = ((com.galdetix.Data.Album) list.getAdapter().getItem(row)).getNumPhotos();

		TestSupport.contextMenu(list, row, R.id.item_menu_refresh);
		// Refresh opens the photo screen, which shows as many photos as the album row reports.
		assertEquals(count, shown(open(shadowOf(albums).getNextStartedActivity())).size());

		TestSupport.contextMenu(list, row, R.id.item_menu_slideshow_start);
		PhotoListActivity slideshow = open(shadowOf(albums).getNextStartedActivity());
		// The slideshow item opens the screen straight into full view.
		assertTrue(full(slideshow));
		assertEquals(slideshow.getString(R.string.msg_starting_slideshow), ShadowToast.getTextOfLatestToast());

		TestSupport.contextMenu(list, row, R.id.item_menu_preload);
		PhotoListActivity preload = open(shadowOf(albums).getNextStartedActivity());
		TextView title = (TextView) preload.findViewById(R.id.Progress_TitleView);
		assertEquals(preload.getString(R.string.ui_prefetching_photos), title.getText().toString());
	}

	@Test
	public void J16() throws Exception
	{
		PhotoListActivity activity = open(album());
		List<Photo> photos = shown(activity);
		tap(activity, 1);
		assertTrue(full(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.header).getVisibility());
		assertTrue(near(colour(photos.get(1)), pixel(activity, 0)));

		// The photo is smaller than the screen: it shows at its own size, and zooming widens it.
		View view = activity.findViewById(R.id.FirstPhotoView);
		// The offset lands 8 px beyond the photo's right edge when the photo is centred at its own
		// size. For example, a photo 96 px wide gives 48 + 8 = 56.
		int edge = BitmapFactory.decodeFile(photos.get(1).getImageLarge().getFile().getAbsolutePath()).getWidth() / 2 + 8;
		// Outside the photo, the background shows, not the photo's colour.
		assertFalse(near(colour(photos.get(1)), pixel(activity, edge)));
		// A tap hides or shows the zoom buttons.
		// Its buttons are zoom out, zoom in.
		ZoomControls zoom = (ZoomControls) activity.findViewById(R.id.ZoomControls);
		view.performClick();
		// The tap that opened the photo left the controls showing, so this first click hides them.
		assertEquals(View.GONE, zoom.getVisibility());
		view.performClick();
		assertEquals(View.VISIBLE, zoom.getVisibility());
		// Pressed where they show, with the details shown: nothing covers them.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.DetailsTable).getVisibility());
		// Two zoom-in presses widen the photo past the probe point.
		press(activity, zoom.getChildAt(1));
		press(activity, zoom.getChildAt(1));
		assertTrue(near(colour(photos.get(1)), pixel(activity, edge)));

		// A double tap goes back to the photo's own size.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++)
		{
			// Two taps land 40 ms apart, each lifting 20 ms after it goes down, at the same spot.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_DOWN, 150, 150, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i + 20, MotionEvent.ACTION_UP, 150, 150, 0));
		}
		settle();
		assertFalse(near(colour(photos.get(1)), pixel(activity, edge)));

		// Pinching out zooms in, and swipes no photo away: the first move passes the touch slop, the second
		// sets the spread, the third zooms.
		t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Pointer ids must differ; the first finger keeps the default id 0.
		fingers[1].id = 1;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 150, 0));
		// The spread between the fingers grows from 70 to 91 to 132 px, while the first finger
		// drifts only 2 px, so the gesture reads as a pinch, not a swipe.
		float[][] moves = {{130, 200}, {129, 220}, {128, 260}};
		for (float[] m : moves)
		{
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
			a.x = m[0]; a.y = 150; b.x = m[1]; b.y = 150;
			// The arguments after the coordinates are meta state, button state, x and y precision
			// of 1, device id, edge flags, source and flags, all zero.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 2, fingers,
					new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 128, 150, 0));
		settle();
		// After zooming, both the centre and the point past the former edge show the photo.
		assertTrue(near(colour(photos.get(1)), pixel(activity, edge)) && near(colour(photos.get(1)), pixel(activity, 0)));

		// Zoomed past the screen, a drag pans the photo, which then springs back, instead of leaving it.
		for (int i = 0; i < 8; i++)
			zoom.getChildAt(1).performClick();
		// The drag moves 280 px leftwards over five points.
		drag(view, SystemClock.uptimeMillis(), 300, 250, 150, 50, 20);
		// Mid-pan, the centre shows something other than the photo, because the photo has moved
		// aside.
		assertFalse(near(colour(photos.get(1)), pixel(activity, 0)));
		settle();
		assertTrue(near(colour(photos.get(1)), pixel(activity, 0)));

		// At fit size, a swipe left shows the next photo and a swipe right the previous one.
		for (int i = 0; i < 8; i++)
			zoom.getChildAt(0).performClick();
		drag(view, SystemClock.uptimeMillis(), 300, 250, 150, 50, 20);
		settle();
		// The swipe left brings in the third photo, index 2.
		assertTrue(near(colour(photos.get(2)), pixel(activity, 0)));
		drag(view, SystemClock.uptimeMillis(), 20, 80, 180, 280, 300);
		settle();
		assertTrue(near(colour(photos.get(1)), pixel(activity, 0)));

		activity.onBackPressed();
		assertFalse(full(activity));
		// Going back leaves full view and shows the header again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());

		// A pan started before any photo size is known ends without failing on its thread.
		Throwable[] failure = {null};
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Failures on other threads reach this handler, which records the first one. The previous
		// handler is restored afterwards so other tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		// A fresh state has no photo size yet, so this pan starts with nothing to measure.
		new PhotoNavigatorState((PhotoNavigatorView) view).animatePanning();
		Thread.sleep(200);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(failure[0]);
	}

	@Test
	public void J17() throws Exception
	{
		// "ssdelay" is stored as a string of seconds. With 2, the photo changes between 1500 ms
		// and 2100 ms of looper time.
		setting("ssdelay", "2");
		PhotoListActivity activity = open(album().putExtra("SLIDESHOW", true));
		List<Photo> photos = shown(activity);
		assertEquals(activity.getString(R.string.msg_starting_slideshow), ShadowToast.getTextOfLatestToast());
		assertTrue(near(colour(photos.get(0)), pixel(activity, 0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(near(colour(photos.get(0)), pixel(activity, 0)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(near(colour(photos.get(1)), pixel(activity, 0)));

		shadowOf(activity).clickMenuItem(R.id.item_menu_slideshow_stop);
		assertEquals(activity.getString(R.string.msg_stopped_slideshow), ShadowToast.getTextOfLatestToast());
		// Five more seconds pass after the stop, and the photo stays the same.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(near(colour(photos.get(1)), pixel(activity, 0)));
	}

	@Test
	public void J19() throws Exception
	{
		PhotoListActivity activity = open(album());
		Photo photo = shown(activity).get(0);
		tap(activity, 0);
		// The EXIF data is read from the file with the metadata-extractor library, separately from
		// the app, to get the expected values.
		Directory exif = new ExifReader(photo.getImageLarge().getFile()).extract().getDirectory(ExifDirectory.class);
		String model = exif.getString(ExifDirectory.TAG_MODEL);
		View table = activity.findViewById(R.id.DetailsTable);
		assertEquals(View.VISIBLE, table.getVisibility());
		// The first row is the exif title row followed by the photo's title. The message argument
		// prints the whole table on failure.
		assertTrue(details(activity), details(activity).startsWith(activity.getString(R.string.ui_exifs_title) + ":" + photo.getTitle() + "\n"));
		assertTrue(details(activity), details(activity).contains("Exifs:") && details(activity).contains(model));
		assertTrue(details(activity).contains(activity.getString(R.string.ui_exifs_taken) + ":"));
		// The f-number of the APEX aperture value, its fraction included.
		assertTrue(details(activity), details(activity).contains("F/" + (float) Math.pow(2, exif.getDouble(ExifDirectory.TAG_APERTURE) / 2) + " "));

		shadowOf(activity).clickMenuItem(R.id.item_menu_exifview);
		// The menu item toggles the details table, hiding it and then showing it again.
		assertEquals(View.GONE, table.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.item_menu_exifview);
		assertEquals(View.VISIBLE, table.getVisibility());
	}

	@Test
	public void J16RotatedPhotoIsTurnedAtItsOriginalSize() throws Exception
	{
		// A 96x72 photo taken with the camera turned a quarter (EXIF orientation 6), as the Local loader sets it.
		Image image = Photo.fromLocalFile(TestSupport.aPhoto(mAlbum.getParentFile())).getImageLarge();
		// ROTATE_90 is EXIF orientation 6, as named in the comment above.
		image.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
		Bitmap original = image.getBitmap(Image.ORIGINAL_SIZE, false);
		// At original size, the bitmap comes back with its sides swapped from 96x72 to 72x96.
		assertEquals("72x96", original.getWidth() + "x" + original.getHeight());
		RectF turned = new RectF(0, 0, 96, 72);
		GraphicsHelper.getMatrix(ExifInterface.ORIENTATION_ROTATE_90, 1, 96, 72).mapRect(turned);
		// The matrix rotates the photo and shifts it back into the positive quadrant, so the
		// rectangle starts at the origin.
		assertEquals(new RectF(0, 0, 72, 96), turned);
	}

	@Test
	public void J20() throws Exception
	{
		PhotoListActivity activity = open(album());
		Photo photo = shown(activity).get(1);
		List<Integer> items = contextMenu(activity, 1, R.id.item_menu_add_fav);
		// Before the add, the menu offers add and not remove.
		assertFalse(items.contains(R.id.item_menu_del_fav));
		// Select is only for a caller that picks a photo.
		assertFalse(items.contains(R.id.item_menu_select_photo));
		TestSupport.reset();
		// Resetting and reloading from storage shows that the favourite was persisted, not only
		// held in memory.
		Helper.loadPreferences(RuntimeEnvironment.getApplication(), false);
		assertEquals(Collections.singletonList(photo), Preferences.getFavoritePhotos());

		items = contextMenu(activity, 1, R.id.item_menu_del_fav);
		assertFalse(items.contains(R.id.item_menu_add_fav));
		// Once the favourite is removed, looking the photo up in the favourites returns 0.
		assertEquals(0, Preferences.getFavoritePhoto(photo));
	}

	@Test
	public void J21() throws Exception
	{
		PhotoListActivity activity = open(album());
		contextMenu(activity, 0, R.id.item_menu_wallpaper);
		// The loading toast shows at once; the change itself happens later, so the test waits for
		// the second toast.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_loading_wallpaper)));
		waitUntil(() -> activity.getString(R.string.msg_changed_wallpaper).equals(ShadowToast.getTextOfLatestToast()));
		// The system wallpaper bitmap is set once the change completes.
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void J22() throws Exception
	{
		PhotoListActivity activity = open(album());
		contextMenu(activity, 0, R.id.item_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream is the file URI of the large image.
		assertEquals(Uri.fromFile(shown(activity).get(0).getImageLarge().getFile()), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void J23() throws Exception
	{
		// Without a folder set, into "saved" under the app's root.
		PhotoListActivity first = open(album());
		tap(first, 0);
		shadowOf(first).clickMenuItem(R.id.item_menu_save_photo);
		// The default folder is the root path joined directly with "saved", so the root path must
		// end with a separator.
		File kept = new File(FileHelper.getRootPath() + "saved", shown(first).get(0).getTitle());
		assertEquals(toast(first, R.string.msg_saved_photo, kept.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
		assertTrue(kept.exists());

		File saved = new File(mAlbum.getParentFile(), "saved photos");
		setting("savepath", saved.getAbsolutePath());
		PhotoListActivity activity = open(album());
		Photo photo = shown(activity).get(0);
		tap(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.item_menu_save_photo);
		File copy = new File(saved, photo.getTitle());
		assertEquals(toast(activity, R.string.msg_saved_photo, copy.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
		// The saved copy has the same bytes as the source file, with nothing re-encoded.
		assertArrayEquals(Files.readAllBytes(photo.getImageLarge().getFile().toPath()), Files.readAllBytes(copy.toPath()));

		// A folder that cannot be made says so.
		setting("savepath", copy.getAbsolutePath());
		shadowOf(activity).clickMenuItem(R.id.item_menu_save_photo);
		assertEquals(toast(activity, R.string.msg_save_path_failed, copy.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void J24() throws Exception
	{
		PhotoListActivity activity = open(album());
		int count = shown(activity).size();
		File file = shown(activity).get(0).getImageLarge().getFile();
		contextMenu(activity, 0, R.id.item_menu_delete_photo);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the photo's title, and nothing is deleted until it is accepted.
		assertTrue(shadowOf(confirm).getMessage().toString().contains(shown(activity).get(0).getTitle()));
		assertTrue(file.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(count - 1, shown(activity).size());
		// Both the adapter and the grid's child views shrink by one, so the grid redraws without a
		// reload.
		assertEquals(count - 1, grid(activity).getChildCount());
	}

	@Test
	public void J25() throws Exception
	{
		PhotoListActivity activity = open(album());
		Photo photo = shown(activity).get(1);
		contextMenu(activity, 1, R.id.item_menu_set_account_thumbnail);
		TestSupport.reset();
		Helper.loadPreferences(RuntimeEnvironment.getApplication(), false);
		// After a reload from storage, the account's preferred thumbnail points to the same file
		// as the photo's thumbnail.
		assertEquals(photo.getThumbnail().getFile(), Preferences.getAccount(mIndex).getPreferedThumbnail().getFile());
	}

	@Test
	public void J27() throws Exception
	{
		PhotoListActivity activity = open(album());
		int count = shown(activity).size();
		// A copy added behind the screen's back is only seen after a refresh.
		Files.copy(shown(activity).get(0).getImageLarge().getFile().toPath(), new File(mAlbum, "copy.jpg").toPath());
		shadowOf(activity).clickMenuItem(R.id.item_menu_refresh);
		assertTrue(activity.isFinishing());
		Intent again = shadowOf(activity).getNextStartedActivity();
		// The refresh finishes this screen and starts a new one with the REFRESH flag set.
		assertTrue(again.getBooleanExtra("REFRESH", false));
		// The restarted screen shows one more photo, so it reads the folder again instead of
		// reusing the old list.
		assertEquals(count + 1, shown(open(again)).size());
	}

	@Test
	public void rotationKeepsTheLoadedPhotos() throws Exception
	{
		org.robolectric.android.controller.ActivityController<PhotoListActivity> controller =
				Robolectric.buildActivity(PhotoListActivity.class, album()).setup();
		waitUntil(() -> grid(controller.get()).getAdapter() != null);
		List<Photo> photos = shown(controller.get());
		// The finished loader is handed over: the new screen shows the same photos, not reloaded ones.
		controller.recreate();
		// assertSame checks object identity, so the photos are the very instances loaded before
		// the recreate.
		assertSame(photos.get(0), shown(controller.get()).get(0));
		// No progress view shows, because no new load starts after the recreate.
		assertEquals(View.GONE, controller.get().findViewById(R.id.ProgressViewPhoto).getVisibility());
	}

	@Test
	public void albumWithoutPhotosOrFolderClosesWithToast() throws Exception
	{
		File empty = new File(mAlbum.getParentFile(), "empty");
		empty.mkdirs();
		PhotoListActivity activity = open(album().putExtra("ALBUM_ID", empty.getAbsolutePath()));
		assertTrue(activity.isFinishing());
		// An existing folder with no photos closes the screen with a toast naming the account.
		assertEquals(toast(activity, R.string.msg_no_photos, "Mine"), ShadowToast.getTextOfLatestToast());

		activity = open(album().putExtra("ALBUM_ID", new File(empty, "gone").getAbsolutePath()));
		assertTrue(activity.isFinishing());
		// A folder that does not exist closes the screen with the parsing-error toast instead.
		assertEquals(activity.getString(R.string.ui_status_error_parsing), ShadowToast.getTextOfLatestToast());
	}
}
