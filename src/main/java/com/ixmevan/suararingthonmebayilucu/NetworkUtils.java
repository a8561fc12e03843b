/*
 * Answers connectivity questions from the active network, found through the static context.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
	/** The application context, set by AudioCacheService.onCreate. */
	static Context context;

	static boolean isAvailable()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected()
	{
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Context must be set before any call, or this throws NullPointerException. With no active
	 * network the result is null, which both checks read as false.
	 */
	private static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
