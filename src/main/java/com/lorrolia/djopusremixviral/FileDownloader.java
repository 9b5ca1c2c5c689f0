/*
 * Every intent that is not a CANCEL is a download request. Results go out as local broadcasts for
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, and each one copies the request's extras
 * so receivers can match on FROM_URI. A cancel is handled twice. onStartCommand marks the URL at
 * once, which a queued or running download then sees. The same intent is still queued, and when it
 * reaches onHandleIntent it clears any mark that was left over.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the IntentService worker thread. Each
 * result broadcast carries the request's extras. The file is written beside TO_PATH and moved
 * there once complete, so TO_PATH only ever holds a whole download.
 */
public class FileDownloader extends IntentService {
	/**
	 * URLs whose cancel came in. onStartCommand adds them on the main thread at once, and the
	 * worker thread checks them between reads.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/**
	 * Set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && "com.lorrolia.djopusremixviral.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
			if(fromUrl != null) {
				cancelled.add(fromUrl);
			}
		}
		// super still queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are skipped.
		if(intent == null) {
			return;
		}
		String fromUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
		if("com.lorrolia.djopusremixviral.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// The download it was meant for has already ended.
			cancelled.remove(fromUrl);
			return;
		}
		String toPath = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.TO_PATH");
		// A missing URL or target path ends the request with no broadcast at all.
		if(fromUrl == null || toPath == null) {
			return;
		}
		// A cancel that came while this request waited stops it before any connection is made;
		// removing the mark keeps it from hitting a later request for the same URL.
		if(cancelled.remove(fromUrl)) {
			send("com.lorrolia.djopusremixviral.FileDownloader.broadcast.CANCELLED", intent);
			return;
		}
		send("com.lorrolia.djopusremixviral.FileDownloader.broadcast.DOWNLOADING", intent);
		// Kept in the target's directory, so renameTo stays on one file system.
		File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUrl).openConnection();
			String accept = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 is thrown as an IOException and broadcast as ERROR by the
			// catch below.
			if(code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorrolia.djopusremixviral.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ';' parameters is compared, trimmed and lower-cased:
			// 'Text/HTML; charset=utf-8' becomes 'text/html'. The list entries must already be
			// lower case to match.
			if(contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// getContentLength gives -1 when the length is unknown or larger than an int, and then
			// the 64 KiB branch below is used.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starts at -1, so the first chunk always broadcasts. For example, 8192 of 1,000,000
			// bytes gives 0, which differs from -1.
			int lastPercent = -1;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				int n;
				// read returns at least one byte or -1 for a non-empty buffer, so the loop ends
				// only at end of stream.
				while((n = in.read(buffer)) > 0) {
					// Checked once per chunk. InterruptedIOException is an IOException, so it
					// lands in the catch, which reports CANCELLED.
					if(cancelled.contains(fromUrl)) {
						throw new InterruptedIOException("Cancelled");
					}
					out.write(buffer, 0, n);
					progressBytes += n;
					// Progress goes out each time the whole percentage changes, or each 64 KiB
					// when the length is unknown.
					int percent = totalBytes > 0 ? (int) (progressBytes * 100 / totalBytes) : (int) (progressBytes >> 16);
					if(percent != lastPercent) {
						lastPercent = percent;
						Intent progress = result("com.lorrolia.djopusremixviral.FileDownloader.broadcast.PROGRESS", intent);
						progress.putExtra("com.lorrolia.djopusremixviral.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.lorrolia.djopusremixviral.extra.TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progress);
					}
				}
			} finally {
				// Runs on cancel and on read failure too, so the part file is closed before the
				// catch deletes it.
				out.close();
				in.close();
			}
			File toFile = new File(toPath);
			// Any old file is removed first. If the rename still fails, the request ends as ERROR
			// and the part file is deleted.
			toFile.delete();
			if(!partFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toPath);
			}
			send("com.lorrolia.djopusremixviral.FileDownloader.broadcast.DOWNLOADED", intent);
		} catch (IOException e) {
			// Partial data is removed whatever the failure was.
			partFile.delete();
			// A mark here means a cancel came in during the transfer, so the request is reported
			// as CANCELLED rather than as an error, and the mark is cleared.
			if(cancelled.remove(fromUrl)) {
				send("com.lorrolia.djopusremixviral.FileDownloader.broadcast.CANCELLED", intent);
			} else {
				Intent error = result("com.lorrolia.djopusremixviral.FileDownloader.broadcast.ERROR", intent);
				// Falls back to toString when the exception has no message, so this extra is never
				// null.
				error.putExtra("com.lorrolia.djopusremixviral.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
				broadcastManager.sendBroadcast(error);
			}
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent result(String action, Intent request) {
		Intent intent = new Intent(action);
		// Because the intent carries the DEFAULT category, a receiver's filter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Results carry FROM_URI, TO_PATH and any other extras the caller added.
		intent.putExtras(request);
		return intent;
	}

	private void send(String action, Intent request) {
		broadcastManager.sendBroadcast(result(action, request));
	}
}
