/*
 * Runs on the IntentService worker thread, one request at a time. It loads the named cache file,
 * registers the map with AudioCacheService, then reports the outcome by local broadcast. A missing
 * file and any other failure get separate actions, so receivers can tell a file never saved from a
 * broken one.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's private file FILENAME into a map and registers it under that name. The result
 * broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
		String action;
		try {
			// Registration happens before the broadcast, so a receiver of LOADED can already fetch
			// the map by filename.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(this, filename));
			action = "com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			// Raised when the file does not exist, because FileInputStream cannot open it.
			action = "com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (Exception e) {
			// Covers read errors and bad JSON, including a status name that DownloadStatus lacks.
			action = "com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.ERROR";
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, which is how MERGE_AND_DELETE comes back to the caller
		// unchanged.
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
