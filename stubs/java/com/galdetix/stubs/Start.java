package com.galdetix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (mvn -q -Pstart test): Robolectric stands in for the device and ProviderServer for the
 * providers. Launches the activity that the manifest names for MAIN/LAUNCHER, prints the visible
 * text of its screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		ProviderServer server = ProviderServer.start();
		server.setSystemProperties();

		try
		{
			Application app = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ActivityInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
			main.setClassName(launcher.packageName, launcher.name);

			Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.name), main).setup().get();
			// Lets the loaders' threads finish.
			for (int i = 0; i < 20; i++)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}

			View decor = activity.getWindow().getDecorView();
			System.out.println("== " + launcher.name);
			printText(decor);

			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			// Robolectric has no display to draw frames, so the start draws them, each at its time,
			// until the list's layout animation has played.
			Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
			for (int frame = 0; frame < 40; frame++)
			{
				ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
				decor.draw(new Canvas(bitmap));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot " + png.getAbsolutePath());
		}
		finally
		{
			server.stop();
		}
	}

	private static void printText(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printText(((ViewGroup) view).getChildAt(i));
	}
}
