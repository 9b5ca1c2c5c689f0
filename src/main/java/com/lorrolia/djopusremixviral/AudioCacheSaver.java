/*
 * Runs each save request on the IntentService worker thread. It looks up the map that
 * AudioCacheService has registered under the filename, writes it out as JSON, and locally
 * broadcasts SAVED or ERROR with only the filename attached. The service enters the foreground in
 * onCreate, before any request is handled.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each shows itself in
	 * the foreground while it works.
	 */
	static void startForeground(Service service) {
		// The saver and the updater share one notification id and the audio_cache channel, so
		// either one shows the same ongoing download notification.
		service.startForeground(R.id.audio_cache_save_notification
				, new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setOngoing(true)
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Starts as ERROR, so an unregistered map or any write exception leads to the ERROR
		// broadcast.
		String action = "com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.ERROR";
		if(map != null) {
			try {
				map.writeTo(this, filename);
				action = "com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.SAVED";
			} catch (Exception e) {
				//ERROR
			}
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
