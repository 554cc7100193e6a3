/*
 * Handles the broadcasts that drive background work. Sync and prefetch alarms each reschedule
 * themselves for another 15 minutes and then start their work on a new named thread. The cache
 * alarm starts CacheCleaningService, and battery broadcasts record the plug state in
 * AlarmScheduler.pluggedState. onReceive stores the ConnectivityManager in a static field that
 * isSyncAllowed, isPrefetchAllowed and getRetryInterval read, so those checks need a broadcast to
 * have arrived first.
 */
package com.galdetix.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galdetix.Utils.PlatformUtils;
import com.galdetix.helpers.AlarmScheduler;

public class AlarmReceiver extends BroadcastReceiver {

	private static AlarmReceiver instance = new AlarmReceiver();
	/**
	 * isSyncAllowed and isPrefetchAllowed dereference this without a null check, while
	 * getRetryInterval falls back to the default interval when it is null.
	 */
	private static ConnectivityManager connectivityManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		final Context appContext = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (action.equals("com.galdetix.action.ACTION_LOAD_UPDATES") && !PlatformUtils.isSyncPaused()) {
			
			Log.i("GaldeTix", "Sync Alarm fired");
			
			// The next alarm is scheduled before the thread starts, so a failure in the work
			// thread cannot stop the cycle.
			AlarmScheduler.schedule(context,
					"com.galdetix.action.ACTION_LOAD_UPDATES", getDefaultInterval());
			
			final Thread loader = new Thread(new SyncStarter(this, appContext, context));
			loader.setName("Sync initialization Thread");
			loader.start();

		} else if (action.equals("com.galdetix.action.ACTION_PREFETCH_PHOTOS") && !PlatformUtils.isPrefetchPaused()) {
			
			Log.i("GaldeTix", "Prefetch Alarm fired");
		
			AlarmScheduler.schedule(context,
					"com.galdetix.action.ACTION_PREFETCH_PHOTOS", getDefaultInterval());

			final Thread loader = new Thread(new PrefetchStarter(this, appContext, context));
			loader.setName("Prefetch initialization Thread");
			loader.start();
			
		} else if (action.equals("com.galdetix.action.ACTION_CLEAN_CACHE") && PlatformUtils.isCacheCleaningEnabled()) {

			Log.i("GaldeTix", "Clean cache Alarm fired");

			final Intent serviceIntent = new Intent(appContext,
					CacheCleaningService.class);
			if (PlatformUtils.isCacheCleaningEnabled()) {
				appContext.startService(serviceIntent);
			} else {
				appContext.stopService(serviceIntent);
			}
		} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// A missing "plugged" extra counts as 1; the value 0 means on battery, which fails the
			// charging-only checks.
			AlarmScheduler.pluggedState = intent.getIntExtra("plugged", 1);
			Log.i("GaldeTix", "Battery status changed: " + AlarmScheduler.pluggedState);
		}

	}

	public static long getDefaultInterval() {
		// 1000 ms x 60 x 15 = 900000 ms, that is fifteen minutes.
		return 1000L * 60 * 15;
	}

	/**
	 * Returns true only with background data enabled and a network connected or connecting. That
	 * network must be Wi-Fi when Wi-Fi-only is set, and the device must be plugged in when
	 * charging-only is set.
	 */
	static boolean isSyncAllowed() {
		boolean result = connectivityManager.getBackgroundDataSetting();
		
		if (result) {
			final NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
	
			if (activeNetInfo != null) {
				// must be connected
	
				if (activeNetInfo.isConnectedOrConnecting()) {
					if (!PlatformUtils.isWifiOnly()
							|| activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						if (!PlatformUtils.isChargingOnly() || (AlarmScheduler.pluggedState != 0)) {
							result = true;
						} else {
							result = false;
						}
					} else {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * Stricter than isSyncAllowed because it requires Wi-Fi whatever the Wi-Fi-only setting says.
	 * Refusals for background data, plug state or missing connection each log their reason.
	 */
	static boolean isPrefetchAllowed() {
		boolean result = connectivityManager.getBackgroundDataSetting();
		
		if (result) {
			result = false;
			if (!PlatformUtils.isChargingOnly() || (AlarmScheduler.pluggedState != 0)) {
				final NetworkInfo activeNetInfo = connectivityManager
						.getActiveNetworkInfo();
		
				// must be connected
				if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {
					Log.i("GaldeTix", "Able to prefetch: " + (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI));
					if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) { 
						result = true;
					}
				} else {
					Log.w("GaldeTix", "Not able to prefetch: Not Connected(" + activeNetInfo
							+ (activeNetInfo == null ? "" : "," + activeNetInfo.isConnectedOrConnecting()) + ")");
				}
			} else {
				Log.w("GaldeTix", "Not able to prefetch: Not plugged");
			}
		} else {
			Log.w("GaldeTix", "Not able to prefetch: Background Data Disabled");
		}

		return result;
	}

	/**
	 * Uses the retry interval from PlatformUtils only while a network is connected or connecting.
	 * Otherwise, or before any broadcast set the manager, it uses the 15-minute default.
	 */
	static long getRetryInterval() {
		long result;
		
		if (connectivityManager == null) {
			result = getDefaultInterval();
		} else {
			final NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			final int retryInterval = PlatformUtils.getRetryInterval();
			if (activeNetInfo == null || !(activeNetInfo.isConnectedOrConnecting())) {
				result = getDefaultInterval();
			} else {
				result = retryInterval;
			}
		}
		return result;
	}

	public static AlarmReceiver getInstance() {
		if (instance == null) {
			instance = new AlarmReceiver();
		}
		return instance;
	}

}
