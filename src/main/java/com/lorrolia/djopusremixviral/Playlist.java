/*
 * Holds a playlist's identity, timestamps, version, source and tracks, with two helpers that move
 * it in and out. PlaylistLoader reads and writes the JSON file in app-private storage.
 * PlaylistExpander builds a playlist from parallel arrays. Both helpers keep a volatile state that
 * another thread may set to cancelled and check it between tracks. A cancel is never overwritten
 * afterwards, because start and finish both leave CANCELLED in place.
 */
package com.lorrolia.djopusremixviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. It is kept as JSON in the app's private file of the given name.
 */
public class Playlist {
	public String id;
	public String name;
	public long createdMillis;
	public int version;
	public long updatedMillis;
	public String source;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
		// Starts as the current time; load and build replace it with the stored or given value.
		createdMillis = System.currentTimeMillis();
	}

	/**
	 * Reads a playlist file, or writes one from the playlist it was given. Another thread may set
	 * state to CANCELLED; the job then stops at the next track.
	 */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel written by another thread is seen inside the track loops.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/**
		 * Copied from the playlist on a successful load; otherwise it stays 0.
		 */
		public long createdMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. Content that is not a playlist
		 * leaves the state FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			// Returns quietly if already cancelled, leaving any earlier playlist in place.
			if (!start(LoadState.LOADING)) {
				return;
			}
			String text;
			// try-with-resources closes the file on a read error too. A missing file throws
			// FileNotFoundException, an IOException, so it also sets FAILED before being rethrown.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				text = new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text);
				// Absent text keys become null through the null fallback, while the absent numeric
				// keys below become 0.
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
				loaded.createdMillis = json.optLong("createdMillis");
				loaded.version = json.optInt("version");
				loaded.updatedMillis = json.optLong("updatedMillis");
				loaded.source = json.optString("source", null);
				// getJSONArray throws JSONException when tracks is missing or not an array, so
				// such a file ends as FAILED.
				JSONArray items = json.getJSONArray("tracks");
				for (int i = 0; i < items.length(); i++) {
					// Returns without setting playlist, so createPlaylist still gives the earlier
					// result and the state stays CANCELLED.
					if (isCancelled()) {
						return;
					}
					JSONObject item = items.getJSONObject(i);
					loaded.tracks.add(new AudioItem(item.optString("file", null), item.optString("title", null),
							item.optString("link", null), item.optString("type", null)));
				}
				// Set only after every track is read, so a partly read playlist is never handed
				// out.
				playlist = loaded;
				createdMillis = loaded.createdMillis;
				finish(LoadState.DONE);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
			}
		}

		/**
		 * Returns the playlist the last load read, or null.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * The file is only opened once the whole playlist is written out, so a cancelled save
		 * leaves the old file as it was and throws InterruptedIOException.
		 */
		public void save(Context context, String filename) throws IOException {
			// Unlike load, a cancel that came before the start is reported by throwing.
			if (!start(LoadState.SAVING)) {
				throw new InterruptedIOException("Save cancelled");
			}
			byte[] data;
			try {
				// Needs a playlist, from the constructor or a finished load. JSONObject.put with a
				// null value removes the key, so null fields are left out of the file, and load
				// reads them back as null.
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("createdMillis", playlist.createdMillis);
				json.put("version", playlist.version);
				json.put("updatedMillis", playlist.updatedMillis);
				json.put("source", playlist.source);
				JSONArray items = new JSONArray();
				for (AudioItem track : playlist.tracks) {
					if (isCancelled()) {
						throw new InterruptedIOException("Save cancelled");
					}
					JSONObject item = new JSONObject();
					item.put("file", track.file);
					item.put("title", track.title);
					item.put("link", track.link);
					item.put("type", track.type);
					items.put(item);
				}
				json.put("tracks", items);
				data = json.toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException(e);
			}
			// MODE_PRIVATE overwrites any earlier file rather than appending to it.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(data);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
			// finish leaves CANCELLED in place, so a cancel that arrived during the write still
			// shows even though the file was written.
			finish(LoadState.DONE);
		}

		// A cancel that came before the job started is kept.
		private boolean start(LoadState running) {
			if (isCancelled()) {
				return false;
			}
			state = running;
			return true;
		}

		private void finish(LoadState end) {
			if (!isCancelled()) {
				state = end;
			}
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, details URLs and track types. The
	 * files array gives the tracks; a shorter array leaves the missing values null and longer
	 * arrays' extra entries are ignored.
	 */
	public static class PlaylistExpander {
		/**
		 * Unlike the loader's state, this one is private, and only cancel() sets CANCELLED.
		 */
		private enum ExpandState { IDLE, EXPANDING, BUILDING, DONE, CANCELLED }

		public long createdMillis;
		public int version;
		public long updatedMillis;
		public String source;
		private final String id;
		private final String name;
		/**
		 * Filled by expand and copied into each built playlist; calling expand again appends to
		 * it.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * cancel, start and build's final check all hold the same lock, so build never returns a
		 * playlist after a cancel it could have seen.
		 */
		private volatile ExpandState state = ExpandState.IDLE;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Returns this for chaining, as in expand(...).build(). A cancel midway keeps the tracks
		 * added so far. None of the arrays may be null, since at reads their lengths.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] detailsUrls, String[] types) {
			if (start(ExpandState.EXPANDING)) {
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) {
						return this;
					}
					tracks.add(new AudioItem(files[i], at(titles, i), at(detailsUrls, i), at(types, i)));
				}
			}
			return this;
		}

		/**
		 * Returns null if the expander was cancelled.
		 */
		public Playlist build() {
			if (!start(ExpandState.BUILDING)) {
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			playlist.createdMillis = createdMillis;
			playlist.version = version;
			playlist.updatedMillis = updatedMillis;
			playlist.source = source;
			// Copies the AudioItem references, not the items themselves.
			playlist.tracks.addAll(tracks);
			// Holding the lock makes the cancel check and the DONE write one step with respect to
			// cancel().
			synchronized (this) {
				if (isCancelled()) {
					return null;
				}
				state = ExpandState.DONE;
			}
			return playlist;
		}

		public boolean isExpanding() {
			return state == ExpandState.EXPANDING;
		}

		public boolean isBuilding() {
			return state == ExpandState.BUILDING;
		}

		public synchronized void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		private synchronized boolean start(ExpandState running) {
			if (isCancelled()) {
				return false;
			}
			state = running;
			return true;
		}

		private static String at(String[] values, int index) {
			// For example, with three files and two titles, index 2 gives a null title.
			return (index < values.length) ? values[index] : null;
		}
	}
}
