package com.galdetix.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Helper.initialize while the notifications setting is on, stopped when it is off.
 */
public class NotificationService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
