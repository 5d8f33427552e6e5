/*
 * Answers network questions from the active network's info, using the application context that
 * init stores once.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no context at hand. The application context is handed in when
 * the first screen is created.
 */
public final class ConnectivityUtil {

	private static Context appContext;

	static void init(Context context) {

		// Only the application context is kept, so holding it in a static field does not keep a
		// screen alive.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork() {

		// Before init, every check answers false.
		if (appContext == null) return null;

		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isNetworkAvailable() {

		NetworkInfo info = getActiveNetwork();

		// Available means the network could be used, though it may not be connected yet; isOnline
		// asks for a live connection.
		return info != null && info.isAvailable();
	}

	public static boolean isOnline() {

		NetworkInfo info = getActiveNetwork();

		return info != null && info.isConnected();
	}

	public static boolean isWifi() {

		NetworkInfo info = getActiveNetwork();

		// A connected mobile or other network answers false; only a connected TYPE_WIFI network
		// counts.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
