/*
 * Keeps per-URL download records (file path, temporary path, status, progress, pin) in an
 * access-ordered LinkedHashMap guarded by the map's own lock. Setters create a record on first use
 * through item(), which trims the map back to maxSize by dropping the least recently used unpinned
 * records and deleting their files. mergeFrom, and the JSON round trip through writeTo and
 * readFrom, carry records between maps and the app's private files. Status changes are reported to
 * statusListener outside the lock.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;

import com.lorrolia.djopusremixviral.CacheItem.DownloadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Maps each URL to its cached file. Entries are kept in order of use; past maxSize the least
 * recently used unpinned entries are dropped and their files deleted.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String url, String fullPath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public CacheStatusListener.StatusListener statusListener;
	private final int maxSize;
	/**
	 * The third argument true makes iteration run from least to most recently accessed; get and
	 * put count as access, containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasEntry(String url) {
		return items.containsKey(url);
	}

	/**
	 * True when the entry's file is there.
	 */
	public synchronized boolean isDownloaded(String url) {
		// Looks up through getItem, so an unknown URL uses CacheItem.empty(), and the read also
		// refreshes the entry's recency.
		String path = getItem(url).path;
		return path.length() > 0 && new File(path).exists();
	}

	/**
	 * A missing URL yields CacheItem.empty() and adds no entry.
	 */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	public DownloadStatus getStatus(String url) {
		return getItem(url).status;
	}

	public void setStatus(String url, DownloadStatus status) {
		// Only the write is locked; the listener runs after the lock is released.
		synchronized(this) {
			item(url).status = status;
		}
		// Read once into a local so a concurrent change to the field between the check and the
		// call cannot cause a null call.
		CacheStatusListener.StatusListener listener = statusListener;
		if(listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	public synchronized void setPinned(String url, boolean pinned) {
		item(url).pinned = pinned;
	}

	public synchronized void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	public void setProgressAndStatus(String url, int progress, DownloadStatus status) {
		setProgress(url, progress);
		setStatus(url, status);
	}

	public synchronized void setPath(String url, String path) {
		item(url).path = path;
	}

	public String getFilePath(String url) {
		return getItem(url).path;
	}

	public String getTempPath(String url) {
		return getItem(url).tempPath;
	}

	/**
	 * The URL's file in the cache folder: a name made from the URL, keeping its extension.
	 */
	public synchronized String reserveTempPath(String url) {
		String name = url.replaceAll("[?#].*", "");
		int dot = name.lastIndexOf('.');
		String ext = dot > name.lastIndexOf('/') ? name.substring(dot) : "";
		// The name is the hex hashCode of the whole URL, query included, placed in the audio
		// subfolder of the cache directory.
		String path = new File(getCacheDir(), Integer.toHexString(url.hashCode()) + ext).getPath();
		item(url).tempPath = path;
		return path;
	}

	public String getCacheDir() {
		return new File(MainApplication.getAppContext().getCacheDir(), "audio").getPath();
	}

	/**
	 * The other map's entries replace this map's entries for the same URLs.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The other map's records are copied out under its lock and then merged under this map's
		// lock, so the two locks are never held together.
		List<CacheItem> others;
		synchronized(other) {
			others = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized(this) {
			for(CacheItem item : others) {
				// The other map's CacheItem objects are put in as they are, so both maps then
				// share them.
				items.put(item.url, item);
			}
			// Null spares only pinned records, so merged records can also be dropped if the map
			// ends up over maxSize.
			trim(null);
		}
	}

	/**
	 * Callers must hold this map's lock; every caller is synchronized or runs inside
	 * synchronized(this).
	 */
	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if(item == null) {
			item = new CacheItem(url);
			items.put(url, item);
			// The new record is spared so the caller gets back a record that is still in the map.
			trim(item);
		}
		return item;
	}

	private void trim(CacheItem keep) {
		Iterator<CacheItem> it = items.values().iterator();
		// Example with maxSize 2 holding a then b: adding c makes the size 3, and the loop removes
		// a, or b if a is pinned. If every other record is pinned, the iterator runs out and the
		// map stays over maxSize.
		while(items.size() > maxSize && it.hasNext()) {
			CacheItem old = it.next();
			if(!old.pinned && old != keep) {
				it.remove();
				File file = new File(old.path);
				// A dropped record's file is deleted whether or not a listener is set; the
				// listener only hears about records whose file existed.
				if(old.path.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if(deleteListener != null) {
						deleteListener.onDeleteResult(old.url, old.path, deleted);
					}
				}
			}
		}
	}

	/**
	 * Only url, path, status, progress and pinned are saved, not tempPath. Records are written in
	 * access order, so readFrom restores the same least-recently-used order.
	 */
	synchronized void writeTo(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for(CacheItem item : items.values()) {
			array.put(new JSONObject()
					.put("url", item.url)
					.put("path", item.path)
					.put("status", item.status.name())
					.put("progress", item.progress)
					.put("pinned", item.pinned));
		}
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Throws FileNotFoundException when there is no such cache file.
	 */
	static AudioCacheMap readFrom(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		// A missing file gives length 0 here; the FileInputStream below then throws
		// FileNotFoundException.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		JSONArray array = new JSONArray(new String(data, "UTF-8"));
		// The loaded map has no delete listener and takes its capacity from AudioCacheService.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
		for(int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = new CacheItem(o.getString("url"));
			item.path = o.getString("path");
			// valueOf throws IllegalArgumentException for a status name that DownloadStatus does
			// not have.
			item.status = DownloadStatus.valueOf(o.getString("status"));
			item.progress = o.getInt("progress");
			item.pinned = o.getBoolean("pinned");
			// Records go straight into the map without item(), so no trim runs, and a file holding
			// more than maxSize records loads all of them.
			map.items.put(item.url, item);
		}
		return map;
	}
}
