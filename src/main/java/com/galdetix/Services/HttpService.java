/*
 * Runs DownloadTasks on a TaskThreadPool sized by the current network type and shares one lazily
 * built HttpClient among them. submitTask gives each task a request id, an ongoing notification
 * and listeners, then executeTask refreshes the cached network state, rebuilds or resizes the pool
 * and queues the task. Tapping a notification sends ACTION_STOP_NOW back here, which cancels
 * queued tasks and stops the service; onDestroy shuts the pool down.
 */
package com.galdetix.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdetix.Utils.Notifications;
import com.galdetix.tasks.DownloadTask;
import com.galdetix.tasks.TaskThreadPool;

import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpService extends Service {

	private TaskThreadPool taskExecutor;

	// one connectivity manager for every network request
	private ConnectivityManager connectivityManager;

	private final IBinder binder = new HttpServiceBinder(this);

	private HttpClient httpClient;

	/**
	 * networkType is 1 for no or other network, 2 for mobile and 3 for Wi-Fi, and serves directly
	 * as the pool's core size. The state starts as connected mobile with lastNetworkCheck 0, so
	 * the first refresh reads the real state.
	 */
	private boolean networkConnected = true;
	private int networkType = 2;
	private long lastNetworkCheck = 0;
	long lastId = -1;
	private int nextRequestId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The download notification starts this service with ACTION_STOP_NOW.
		if (intent != null && "com.galdetix.action.ACTION_STOP_NOW".equals(intent.getAction())) {
			// Queued tasks are cancelled before stopSelf, which leads to onDestroy shutting the
			// pool down.
			cancelPendingTasks();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		// initServices sets only fields that are still null, so a second call keeps the existing
		// manager and pool.
		initServices();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (taskExecutor != null) {
			taskExecutor.shutdownNow();
		}
		super.onDestroy();
	}

	public void initServices() {

		Notifications.init(this);

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		}

		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
		}

		if (taskExecutor == null) {
			taskExecutor = new TaskThreadPool(networkType, "File Task Loader Thread", 5);
		}
	}

	/**
	 * Re-reads the network state when disconnected or at most once a minute.
	 * 
	 * @return true if the network type changed
	 */
	private boolean refreshNetworkState() {
		boolean result = false;

		// Connected and last read 30 s ago gives 30000 < 60000, so nothing is read and false is
		// returned; while disconnected, every call reads the state again.
		final long timeElapsed = System.currentTimeMillis() - lastNetworkCheck;

		if (!networkConnected || timeElapsed >= 60000) {
			final NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();

			lastNetworkCheck = System.currentTimeMillis();

			final int previousType = networkType;
			if (activeNetInfo == null) {
				networkConnected = false;
				networkType = 1;
			} else if (!activeNetInfo.isConnectedOrConnecting()) {
				networkConnected = false;
				networkType = 1;
			} else {
				networkConnected = true;
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					networkType = 2;
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkType = 3;
				} else {
					networkType = 1;
				}
			}

			// Only a change of type returns true, which executeTask uses to resize the pool;
			// mobile to disconnected (2 to 1) counts as a change.
			result = (networkType != previousType);
		}
		return result;
	}

	public boolean isNetworkAvailable() {
		final boolean result;

		// A cached connected flag is returned without reading the network; only a cached
		// disconnected state triggers a fresh read.
		if (networkConnected) {
			result = true;
		} else {
			refreshNetworkState();
			result = networkConnected;
		}

		return result;
	}

	public HttpClient getHttpClient() {

		final HttpClient client;

		// Built on first call and reused; ThreadSafeClientConnManager lets the pool's threads
		// share this one client's connections.
		if (httpClient == null) {

			BasicHttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry;

			// Set some global HTTP connection parameters

			// Set the timeout until a connection is established. The value is
			// in milliseconds.
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(params,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds,
			// which is the timeout for waiting for data.
			int timeoutSocket = timeoutConnection * 6;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			HttpConnectionParams.setSocketBufferSize(params, 8192);

			HttpClientParams.setRedirecting(params, false);

			// Register standard protocols.
			schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			final SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
			sslSocketFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			httpClient = new DefaultHttpClient(cm, params);
			client = httpClient;

		} else {
			client = httpClient;
		}

		return client;
	}

	public void submitTask(DownloadTask fileTask,
			final String contentTitle,
			final String contentText) {

		// Ids rise by one per submitted task and tie the task, its notification and its
		// ExecutedListener together.
		final int requestId = nextRequestId;
		nextRequestId++;
		fileTask.setNotification(buildNotification(contentTitle, contentText, requestId));

		fileTask.setRequestId(requestId);

		// Listeners are set before executeTask, so they are in place when a pool thread runs the
		// task.
		fileTask.setProgressListener(new ProgressNotifier(this, contentTitle, contentText, fileTask));

		fileTask.setCompletionListener(new ExecutedListener(this, requestId));

		executeTask(fileTask);

	}

	public void executeTask(DownloadTask fileTask) {
		if (fileTask != null) {
			if (taskExecutor != null) {
				final boolean networkTypeChanged = refreshNetworkState();

				// A pool that has been shut down is replaced; on Wi-Fi (type 3) the new pool gets
				// core size 3 and maximum 6.
				if (taskExecutor.isShutdown()) {
					if (networkType > 0) {
						Log.i("GaldeTix", "Creating FileTask Executor with " + networkType + " threads.");
						taskExecutor = new TaskThreadPool(networkType * 2,
								"File Task Loader Thread", 5);
						taskExecutor.setCorePoolSize(networkType);
					}
				} else {
					// A running pool is resized only when the type changed; a switch from mobile
					// to Wi-Fi sets core 3 and maximum 6.
					if (networkTypeChanged) {
						Log.i("GaldeTix", "Setting FileTask Executor to " + networkType + " threads.");
						taskExecutor.setCorePoolSize(networkType);
						taskExecutor.setMaximumPoolSize(networkType * 2);
					}
				}
				
				if (fileTask != null) {
					taskExecutor.execute(fileTask);
				}
			}
		}

	}

	private Notification buildNotification(String contentTitle,
			String contentText, int reqId) {
		final RemoteViews contentView = Notifications
				.buildProgressView(this, contentTitle, contentText, 0L, 0);

		final int icon = android.R.drawable.stat_notify_sync;
		final CharSequence tickerText = contentTitle;
		final long when = System.currentTimeMillis();

		final PendingIntent contentIntent;

		// The view starts at 0 progress, and its PendingIntent sends ACTION_STOP_NOW to this
		// service; the ongoing and no-clear flags keep it from being dismissed.
		final Notification notification = new Notification(icon, tickerText, when);

		final Intent notificationIntent = new Intent(this, HttpService.class);
		notificationIntent.setAction("com.galdetix.action.ACTION_STOP_NOW");
		contentIntent = PendingIntent.getService(this, 0,
				notificationIntent, 0);

		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		return notification;
	}

	public void cancelPendingTasks() {
		if (taskExecutor != null) {
			// Every pending task is cast to DownloadTask, so only DownloadTasks may sit in this
			// pool's queue.
			for (Runnable task : (PriorityBlockingQueue<Runnable>) taskExecutor.getPendingTasks()) {
				// make sure we don't cancel already cancelled tasks
				if (!((DownloadTask) task).isCancelled()) {
					((DownloadTask) task).cancel();
				}
			}
		}
	}
	
	/**
	 * Filled in initServices from the system notification service.
	 */
	NotificationManager notificationManager;

}
