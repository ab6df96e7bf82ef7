package com.privabex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privabex.PrivaBexApplication;

/**
 * Connectivity check for callers with no Context at hand. It shows no message.
 */
public class NetworkUtils {

	/**
	 * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
	 */
	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) PrivaBexApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
