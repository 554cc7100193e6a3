/*
 * Holds static, process-wide state for queued file tasks: a priority thread pool, one shared HTTP
 * client, and a connectivity check. Initialize must run first, since addFileTask does nothing
 * while the executor is null. After that, checkNetworkRunnable re-sizes the pool every
 * NETWORK_CHECK_DELAY ms from the active network type, and it also refreshes the cached connected
 * flag that isConnected reads.
 */
package com.galdetix.Loaders;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.net.ProxySelector;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileTaskLoader {
	
	public static Context mContext;	
	
	private static ConnectivityManager mConnectivityManager;
	private static Handler mNetworkCheckHandler;	
	private static PriorityExecutor mExecutorService;
	private static HttpClient mHttpClient;
	
	// NETWORK SETTINGS AND NUMBER OF WORKERS
	public static final int NETWORK_CHECK_DELAY = 60000; // 60 seconds
	public static final int NETWORK_TIMEOUT = 8000; // 8 seconds
	public static final int NUM_WORKER_WIFI = 2;
	public static final int NUM_WORKER_3G = 1;
	public static final int NUM_WORKER_EDGE = 1;
	
	private static boolean connected = true;
	
	/**
	 * The try/finally reschedules the check even if sizing throws. removeCallbacks keeps only one
	 * pending copy on the handler.
	 */
	private static Runnable checkNetworkRunnable = new Runnable() {

		@Override
		public void run() {			
			try {
				int nb = getNumWorkerThreads();
				Log.i("GaldeTix","Setting number of worker threads to " + nb);
				// Reads the static field at run time, so an executor rebuilt by addFileTask is
				// resized as well.
				mExecutorService.setMaximumPoolSize(nb);
			} finally {
				mNetworkCheckHandler.removeCallbacks(this);
				mNetworkCheckHandler.postDelayed(this, NETWORK_CHECK_DELAY);
			}
		
		}
		
	};	
	
	// INITIALIZE	
	
	public static void Initialize(Context context) {
		if (mContext == null) 
			mContext = context.getApplicationContext();
		
		if (mConnectivityManager == null)
			mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			
		if (mExecutorService == null) 
			mExecutorService = new PriorityExecutor(getNumWorkerThreads());
		
		// A Handler built without a Looper binds to the calling thread's Looper, so Initialize
		// must be called on a thread that has one.
		if (mNetworkCheckHandler == null)
			mNetworkCheckHandler = new Handler();
		
		// Removing before posting means repeated Initialize calls still leave a single check loop.
		mNetworkCheckHandler.removeCallbacks(checkNetworkRunnable);
		mNetworkCheckHandler.post( checkNetworkRunnable );
	}	
	
	/**
	 * Example: Wi-Fi gives 2 workers, mobile gives 1, and any other type gives 1. With no manager
	 * or no active network it returns 1 and leaves connected unchanged.
	 */
	private static int getNumWorkerThreads() {
		int workers = 1;	
		if (mConnectivityManager == null) return workers;
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();		
		if (networkInfo == null) return workers;
		if (!networkInfo.isConnectedOrConnecting()) {
			connected = false;			
		}
		else {
			connected = true;
			workers = networkInfo.getType() == ConnectivityManager.TYPE_WIFI
				? NUM_WORKER_WIFI
				: networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
					? NUM_WORKER_3G
					: NUM_WORKER_EDGE;			
		}
		return workers;
	}
	
	/**
	 * A cached true is returned without checking. Only a cached false triggers a fresh query.
	 */
	public static boolean isConnected() {
		if (connected) return true;
		getNumWorkerThreads();
		return connected;
	}
	
	// HTTP CLIENT
	
	public static synchronized HttpClient getHttpClient() {
		
		// Built once under the class lock and then shared by every worker thread, which is why it
		// uses a thread-safe connection manager.
		if (mHttpClient == null) {			
			
			HttpParams params = new BasicHttpParams();			

			// Default connection and socket timeout of NETWORK_TIMEOUT milliseconds.
			HttpConnectionParams.setConnectionTimeout(params, NETWORK_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, NETWORK_TIMEOUT);
			
			// Don't handle redirects - return them to the caller.
			HttpClientParams.setRedirecting(params, false);				
				
			// Register standard protocols.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));			
			
			ThreadSafeClientConnManager manager =
			new ThreadSafeClientConnManager(params, schemeRegistry); 
			
			mHttpClient = new DefaultHttpClient(manager, params);
			// Honours the JVM's http(s).proxyHost/proxyPort properties; without them it connects directly.
			((DefaultHttpClient) mHttpClient).setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
			
			return mHttpClient;
		}
		else
			return mHttpClient;
	}
	
	// WORKER
	
	public static void addFileTask(FileTask fileTask) {
		// clearQueue leaves a shut-down executor behind, so a new one is built on the next add. A
		// null task is ignored.
		if (mExecutorService != null) {
			if (mExecutorService.isShutdown()) {
				mExecutorService = new PriorityExecutor(getNumWorkerThreads());
			}
			if (fileTask != null) mExecutorService.execute(fileTask);	
		}		
	}
	
	/**
	 * shutdownNow interrupts running tasks and drops queued ones.
	 */
	public static void clearQueue() {
		if (mExecutorService != null) mExecutorService.shutdownNow();
	}
}
