package com.galdetix.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.R;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.UserListActivity;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;

/**
 * Started by Helper.initialize while the notifications setting is on, stopped when it is off.
 * While it runs, it checks the tracked accounts of the providers that can notify at its start and
 * every INTERVAL after, and posts one notification when their albums were created or updated.
 */
public class NotificationService extends Service implements Runnable
{
	/** 15 minutes between two checks. */
	public static final long INTERVAL = 15 * 60000;

	private final Handler mHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mHandler.post(this);
	}

	@Override
	public void onDestroy()
	{
		mHandler.removeCallbacks(this);
		super.onDestroy();
	}

	/**
	 * One check, on the main thread: the album lists load on a thread of their own, and only on
	 * Wi-Fi or external power when the settings ask for them. A missing battery state counts as
	 * plugged in.
	 */
	public void run()
	{
		mHandler.postDelayed(this, INTERVAL);
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (network == null || !network.isConnected()
				|| (Preferences.getWifiOnlySetting() && network.getType() != ConnectivityManager.TYPE_WIFI)
				|| (Preferences.getPluggedOnlySetting() && battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0))
			return;

		new Thread("NotificationService")
		{
			@Override
			public void run()
			{
				// Each account's album list loads from the provider, as AlbumListActivity's
				// refresh does, and is compared with the count and date the account last saw.
				int created = 0, updated = 0;
				for (int i = 0; i < Preferences.getNumAccounts(); i++)
				{
					Account account = Preferences.getAccount(i);
					if (!account.isTracked() || !account.getProvider().canNotify()) continue;
					AlbumSetLoader loader = AlbumSetLoader.getAlbumSetLoader(account.getProvider(),
							UniversalAPI.get(account.getProvider()).getUserAlbumsTask(account.getUserId(), -1, null, null, true),
							FileHelper.getFeedPath(account.getFileName("bin")), true);
					loader.run();
					if (loader.getStatus() != Status.RESULT_OK) continue;
					// An account whose albums were never loaded has nothing to compare with yet.
					// New albums are also updated after the last date, so they are counted once.
					if (account.getNumAlbums() >= 0)
					{
						int added = Math.max(0, loader.getAlbumList().size() - account.getNumAlbums());
						int changed = 0;
						for (Album album : loader.getAlbumList())
							if (account.getUpdated() != null && album.getUpdated() != null && album.getUpdated().after(account.getUpdated()))
								changed++;
						created += added;
						updated += Math.max(0, changed - added);
					}
					account.setNumAlbums(loader.getAlbumList().size());
					account.setUpdated(loader.getUpdated());
				}
				Preferences.saveAccountsToFile();
				if (created + updated == 0) return;

				Context context = NotificationService.this;
				Notification notification = new Notification.Builder(context)
						.setSmallIcon(R.drawable.notification_icon)
						.setTicker(TextHelper.T(R.string.msg_notification_short))
						.setContentTitle(TextHelper.T(R.string.msg_notification_title))
						.setContentText(updated == 0 ? TextHelper.T(R.string.msg_notification_body_c, created)
								: created == 0 ? TextHelper.T(R.string.msg_notification_body_u, updated)
								: TextHelper.T(R.string.msg_notification_body_cu, created, updated))
						.setDefaults((Preferences.getVibrateSetting() ? Notification.DEFAULT_VIBRATE : 0)
								| (Preferences.getSoundSetting() ? Notification.DEFAULT_SOUND : 0))
						.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, UserListActivity.class), 0))
						.setAutoCancel(true)
						.build();
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.msg_notification_title, notification);
			}
		}.start();
	}
}
