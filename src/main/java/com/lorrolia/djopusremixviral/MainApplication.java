/*
 * Stores the application context in a static field during onCreate, so static helpers can reach it
 * without a context.
 */
package com.lorrolia.djopusremixviral;

import android.app.Application;
import android.content.Context;

/**
 * The app's start. It keeps the application context for the parts that are called without one,
 * such as ConnectivityChecker.isOnline() and AudioCacheMap.getCacheDir().
 */
public class MainApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once per process, before any activity or service starts.
		appContext = getApplicationContext();
	}

	static Context getAppContext() {
		return appContext;
	}
}
