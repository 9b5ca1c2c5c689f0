/*
 * Static network check that uses the system ConnectivityManager through the context
 * MainApplication stores.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	/**
	 * True while the device has a connected network.
	 */
	public static boolean isOnline() {
		// Needs MainApplication.onCreate to have run, because getAppContext returns null before
		// then.
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
