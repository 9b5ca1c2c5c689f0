/*
 * Handles one action, SET_DOWNLOADED; any other action gets only an ERROR broadcast. The map comes
 * from AudioCacheService if one is registered, else from the file, else a new empty map of the
 * service's size when no file exists. All request extras go back in the result broadcast.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrolia.djopusremixviral.CacheItem.DownloadStatus;

import java.io.FileNotFoundException;

/**
 * Records a download finished for a cache file other than the current one: KEY is set downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's), and that file
 * is saved. The result broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = "com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.ERROR";
		if("com.lorrolia.djopusremixviral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.KEY");
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if(map == null) {
					try {
						map = AudioCacheMap.readFrom(this, filename);
					} catch (FileNotFoundException e) {
						// There is no saved file yet, so a fresh map is started and written out
						// below.
						map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
					}
				}
				// setPath creates the record if needed, which can trim a full map and delete the
				// file of its least recently used unpinned record.
				map.setPath(key, intent.getStringExtra("com.lorrolia.djopusremixviral.extra.PATH"));
				// Pinned so later trims never drop the downloaded file.
				map.setPinned(key, true);
				// Fires statusListener only if the map has one; maps read from a file have none.
				map.setStatus(key, DownloadStatus.DOWNLOADED);
				// The whole map is written back, a registered map included.
				map.writeTo(this, filename);
				action = "com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.SAVED";
			} catch (Exception e) {
				//ERROR
			}
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
