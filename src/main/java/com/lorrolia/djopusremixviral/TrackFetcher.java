/*
 * Runs one track fetch at a time. fetch checks connectivity, registers cacheReceiver for local
 * broadcasts and starts AudioCacheService with a DOWNLOAD intent. The receiver turns an ERROR, a
 * CANCELLED status for this URL, or a result broadcast for this URL into exactly one callback
 * call, unregistering first. pendingUrl and pendingCallback are the state shared between fetch,
 * the receiver and stop. fetchInfo is separate: it runs a plain thread and posts back through the
 * main-thread handler.
 */
package com.lorrolia.djopusremixviral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a track through AudioCacheService, which downloads it into the cache or finds it there, and
 * hands the result to a TrackCallback on the main thread. onFinished runs after each result. It
 * also reads a track's info from its details URL.
 */
class TrackFetcher {
	static final int ERROR_DOWNLOAD = -1;
	static final int ERROR_CANCELLED = -2;
	static final int ERROR_OFFLINE = -3;

	interface TrackCallback {
		void onTrackLoaded(Track track);

		void onTrackError(String errorMsg, int errorCode);
	}

	private final Context context;
	private final Runnable onFinished;
	/**
	 * Bound to the main looper, so fetchInfo's results reach listeners on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stays set after stop; only a non-null pendingCallback means a fetch is waiting.
	 */
	private String pendingUrl;
	private TrackCallback pendingCallback;

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			// Read before stop clears the field, so the callback can still be called below.
			TrackCallback callback = pendingCallback;
			// Any ERROR ends the fetch, whichever URL it concerns.
			if ("com.lorrolia.djopusremixviral.AudioCache.broadcast.ERROR".equals(action)) {
				// A download error carries its text in FILE, a delete error in ERROR_MESSAGE.
				String errorMsg = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.ERROR_MESSAGE");
				if (errorMsg == null) {
					errorMsg = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILE");
				}
				stop();
				callback.onTrackError(errorMsg, ERROR_DOWNLOAD);
			} else if ("com.lorrolia.djopusremixviral.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes other than CANCELLED for this URL are ignored, and onFinished
				// does not run for them.
				if (!pendingUrl.equals(intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILE"))
						|| !"CANCELLED".equals(intent.getStringExtra("com.lorrolia.djopusremixviral.extra.STATUS"))) {
					return;
				}
				stop();
				callback.onTrackError("", ERROR_CANCELLED);
			} else {
				// The remaining actions, DOWNLOADED and ALREADY_IN_CACHE, are read the same way.
				String url = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
				if (!pendingUrl.equals(url)) {
					return;
				}
				stop();
				callback.onTrackLoaded(new Track(url, intent.getStringExtra("com.lorrolia.djopusremixviral.extra.TO_PATH")));
			}
			// Reached only for a broadcast that ended the fetch; ignored broadcasts returned
			// above.
			onFinished.run();
		}
	};

	TrackFetcher(Context context, Runnable onFinished) {
		this.context = context;
		this.onFinished = onFinished;
	}

	/**
	 * A new fetch replaces the one still waiting, whose callback then hears nothing.
	 */
	void fetch(String url, TrackCallback callback) {
		// stop runs first, so the receiver is never registered twice.
		stop();
		if (!ConnectivityChecker.isOnline()) {
			// Offline is reported at once, without registering the receiver or starting the
			// service; onFinished still runs.
			callback.onTrackError(context.getString(R.string.no_network_connection), ERROR_OFFLINE);
			onFinished.run();
			return;
		}
		pendingUrl = url;
		pendingCallback = callback;
		IntentFilter filter = new IntentFilter("com.lorrolia.djopusremixviral.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.ERROR");
		// A broadcast that carries the DEFAULT category, as FileDownloader's results do, matches
		// only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
		Intent intent = new Intent("com.lorrolia.djopusremixviral.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", url);
		// The service replies through local broadcasts, which reach cacheReceiver on the main
		// thread.
		context.startService(intent);
	}

	void stop() {
		// A non-null callback means the receiver is registered, so each register is paired with
		// one unregister.
		if (pendingCallback != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
			pendingCallback = null;
		}
	}

	/**
	 * Reads the details URL, a JSON document with artist, details and image, on a worker thread.
	 */
	void fetchInfo(final String detailsUrl, final TrackInfoListener listener, final Runnable onFailure) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(detailsUrl).openConnection();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// getInputStream throws for HTTP error statuses, and the catch turns that into
					// onFailure.
					try (InputStream in = connection.getInputStream()) {
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
						}
					} finally {
						connection.disconnect();
					}
					JSONObject json = new JSONObject(out.toString("UTF-8"));
					// optString without a fallback gives empty strings rather than null for
					// missing keys.
					final TrackInfo info = new TrackInfo(json.optString("artist"), json.optString("details"), json.optString("image"));
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				} catch (Exception e) {
					handler.post(onFailure);
				}
			}
		}).start();
	}
}
