package com.galdetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.galdetix.Data.Photo;
import com.galdetix.Services.FavoritesWallpaper;
import com.galdetix.Utils.Preferences;
import com.galdetix.d.DatabaseConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.GraphicsMode;

/** The background parts: the favorites live wallpaper and the settings backup agent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperBackupTest
{
	private int[] mColours;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	/**
	 * Which favorite the engine has loaded to show next, told by its colour: each test photo is one plain colour
	 * (the engine decodes to 16 bits, so the nearest one). No window holds the engine's surface here, so the
	 * photo stays where the engine keeps it before it fades in.
	 */
	private int next(WallpaperService.Engine engine) throws Exception
	{
		Bitmap bitmap = (Bitmap) field(engine, "mPendingBitmap");
		assertEquals(800, bitmap.getHeight());
		int colour = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), best = -1, bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < mColours.length; i++)
		{
			int distance = Math.abs(Color.red(colour) - Color.red(mColours[i])) + Math.abs(Color.green(colour) - Color.green(mColours[i]))
					+ Math.abs(Color.blue(colour) - Color.blue(mColours[i]));
			if (distance < bestDistance) { best = i; bestDistance = distance; }
		}
		return best;
	}

	@Test
	public void J38() throws Exception
	{
		File[] favorites = new File(TestSupport.photoFolder("photos"), "Camera").listFiles();
		mColours = new int[favorites.length];
		for (int i = 0; i < favorites.length; i++)
		{
			// The best rated favorite comes first.
			Preferences.setFavoritePhoto(Photo.fromLocalFile(favorites[i]), favorites.length - i);
			Bitmap photo = BitmapFactory.decodeFile(favorites[i].getPath());
			mColours[i] = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
		}
		Preferences.setStringValue("lwdelay", "5");

		// The system creates the engine, gives it its surface and shows it.
		WallpaperService.Engine engine = Robolectric.buildService(FavoritesWallpaper.class).create().get().onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
		engine.onVisibilityChanged(true);
		assertEquals(0, next(engine));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(0, next(engine));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, next(engine));

		// A double tap shows the next one at once, and the turn starts again after the last.
		for (int i = 0; i < 2; i++)
			engine.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 240, 400, 0));
		assertEquals(2, next(engine));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(0, next(engine));
	}

	@Test
	public void J39() throws Exception
	{
		Preferences.setStringValue("lwdelay", "30");
		// The system loads the agent that the manifest names, and creates it.
		Context app = RuntimeEnvironment.getApplication();
		BackupAgentHelper agent = BackupAgentController.of((BackupAgentHelper) Class.forName(app.getApplicationInfo().backupAgentName)
				.getDeclaredConstructor().newInstance()).create().get();
		// The backup data is written by native code that Robolectric leaves out, so the test follows the agent to
		// what its "settings" helper hands to that writer: the files of these preference groups.
		String[] groups = (String[]) field(((Map<?, ?>) field(agent.getDispatcher(), "mHelpers")).get("settings"), "mPrefGroups");
		assertEquals(PreferenceManager.getDefaultSharedPreferencesName(app), groups[0]);
		assertTrue(new String(Files.readAllBytes(app.getSharedPreferencesPath(groups[0]).toPath())).contains("name=\"lwdelay\">30<"));
		// Its "files" helper names the database file relative to the files folder.
		Object files = ((Map<?, ?>) field(agent.getDispatcher(), "mHelpers")).get("files");
		File database = new File((File) field(files, "mFilesDir"), ((String[]) field(files, "mFiles"))[0]);
		assertEquals(app.getDatabasePath(DatabaseConfig.DATABASE_NAME).toPath(), database.toPath().normalize());
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
