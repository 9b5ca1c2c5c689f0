/*
 * Drives both playlist manager IntentServices through loading, expanding, saving, cancelling, and
 * status queries. Each manager has its own action, broadcast, and preferences names, all derived
 * from the name parameter, while the extra names are shared. setUp clears the static playlists so
 * tests start empty, and run queues intents, drains the service's worker looper, and then the main
 * looper, so broadcasts land in got in the order they were sent. Status queries are static methods
 * called by reflection.
 */
package com.lorrolia.djopusremixviral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

// Every case runs through each of the two managers, from its own action strings.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The second element, shown as the test name, also builds the action prefix.
	 */
	@Parameters(name = "{1}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_1601633516_b28d6941de_PlaylistManager.class, "Audioplayer_1601633516_b28d6941de"},
				{Audioplayer_1601634781_3f8c6c6dc1_PlaylistManager.class, "Audioplayer_1601634781_3f8c6c6dc1"}});
	}

	/**
	 * Extra names carry no manager name, unlike the actions and broadcasts.
	 */
	private static final String X = "com.lorrolia.djopusremixviral.PlaylistManager.extra.";
	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private ServiceController<? extends IntentService> service;

	public PlaylistManagerTest(Class<? extends IntentService> manager, String name) {
		this.manager = manager;
		// For example,
		// "com.lorrolia.djopusremixviral.Audioplayer_1601633516_b28d6941de.PlaylistManager."
		prefix = "com.lorrolia.djopusremixviral." + name + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		// The manager's and the service's playlists are statics, kept from test to test.
		for (Field f : manager.getDeclaredFields()) {
			// Only static fields of exactly type Playlist are reset; set with a null target works
			// because they are static.
			if (f.getType() == Playlist.class) {
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		AudioService.setPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	private Intent intent(String action, String filename) {
		// An explicit component, so the intent goes to this test's manager.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", filename);
	}

	private void start(Intent intent) {
		// One controller per test, so all intents queue on the same IntentService.
		if (service == null) {
			service = Robolectric.buildService(manager, intent).create();
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	// Waits for the worker thread, then delivers its broadcasts on the main looper.
	private void run(Intent... intents) {
		for (Intent intent : intents) {
			start(intent);
		}
		// The manager's worker looper is read by its field name and idled, so every queued intent
		// is handled before broadcasts go out on the main looper.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The broadcast's action, less the prefix, and one of its extras.
	private String sent(int index, String extra) {
		Intent i = got.get(index);
		// For example, a PLAYLIST_LOADED broadcast with PLAYLIST_ID p1 gives
		// "broadcast.PLAYLIST_LOADED p1".
		return i.getAction().substring(prefix.length()) + " " + i.getStringExtra(X + extra);
	}

	private String last(String extra) {
		return sent(got.size() - 1, extra);
	}

	private static String json(long createdMillis) {
		return "{\"id\":\"p1\",\"name\":\"Mix\",\"createdMillis\":" + createdMillis
				+ ",\"tracks\":[{\"file\":\"a.opus\",\"title\":\"A\"}]}";
	}

	private void write(String filename, long createdMillis) throws Exception {
		try (FileOutputStream out = app.openFileOutput(filename, 0)) {
			out.write(json(createdMillis).getBytes("UTF-8"));
		}
	}

	@Test
	public void loadsFreshFileAndHandsItToService() throws Exception {
		// Written one minute ago; the stale case below uses 2 * 86400000 ms, two days.
		write("fresh", System.currentTimeMillis() - 60000);
		run(intent("LOAD", "fresh"));
		assertEquals("broadcast.PLAYLIST_LOADED p1", last("PLAYLIST_ID"));
		assertEquals("A", AudioService.getPlaylist().tracks.get(0).title);
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws Exception {
		write("old", System.currentTimeMillis() - 2 * 86400000L);
		run(intent("LOAD", "old"));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last("STATUS"));
		run(intent("LOAD", "none"));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));
		assertNull(AudioService.getPlaylist());
	}

	@Test
	public void expandsFromArraysAndSavesAfterwards() throws Exception {
		write("fresh", System.currentTimeMillis());
		// Both intents are queued before the looper is drained, so got holds LOADED, then
		// EXPANDED, then SAVED.
		run(intent("LOAD", "fresh"), intent("EXPAND", "expanded")
				.putExtra(X + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_details_urls)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true));
		assertEquals("broadcast.PLAYLIST_EXPANDED p1", sent(1, "PLAYLIST_ID"));
		assertEquals("broadcast.PLAYLIST_SAVED expanded", last("FILENAME"));
		assertEquals(3, AudioService.getPlaylist().tracks.size());
		// Reloading the saved file checks that the expanded tracks, not only the in-memory
		// playlist, were written.
		run(intent("LOAD", "expanded"));
		List<AudioItem> tracks = AudioService.getPlaylist().tracks;
		assertEquals(3, tracks.size());
		AudioItem second = tracks.get(1);
		assertEquals("https://example.com/audio/track2.opus Track 2 https://example.com/details/track2 opus",
				second.file + " " + second.title + " " + second.link + " " + second.type);
	}

	@Test
	public void saveWithoutPlaylistIsError() {
		// setUp cleared every playlist, so there is nothing to save and an ERROR broadcast
		// follows.
		run(intent("SAVE", "out"));
		assertEquals("broadcast.ERROR ERROR_SAVING", last("STATUS"));
	}

	@Test
	public void cancelStopsRunningLoad() throws Exception {
		File fifo = new File(app.getFilesDir(), "pipe");
		fifo.getParentFile().mkdirs();
		// Needs the mkfifo command; a named pipe keeps the loader blocked on reading until the
		// test writes.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		start(intent("LOAD", "pipe"));
		// Opening the pipe waits until the loader has opened it for reading.
		try (FileOutputStream out = new FileOutputStream(fifo)) {
			// CANCEL is started while the loader is still blocked on the pipe, before any data is
			// written.
			start(intent("CANCEL", null));
			out.write(json(System.currentTimeMillis()).getBytes("UTF-8"));
		}
		run();
		assertEquals("broadcast.ERROR CANCELLED_LOADING", last("STATUS"));
		assertNull(AudioService.getPlaylist());
	}

	@Test
	public void statusQueriesReadStoredStatus() throws Exception {
		// Application is a ContextWrapper, which is the parameter type of the static status
		// methods.
		ContextWrapper context = app;
		String[] expected = {"UNKNOWN false false false", "LOADING false true false",
				"EXPANDING true true true", "SAVING false false true", "SAVED false false false"};
		for (String line : expected) {
			String status = line.split(" ")[0];
			// The UNKNOWN row runs first, before any status is stored, so it checks the default.
			if (!status.equals("UNKNOWN")) {
				// The preferences name is the prefix without its trailing dot.
				app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", status).commit();
			}
			assertEquals(line, call("readStatus", context) + " " + call("isExpanding", context) + " "
					+ call("isLoadingOrExpanding", context) + " " + call("isSavingOrExpanding", context));
		}
	}

	private Object call(String name, ContextWrapper context) throws Exception {
		// Looks up a static method with one ContextWrapper parameter by name and calls it with a
		// null target.
		return manager.getDeclaredMethod(name, ContextWrapper.class).invoke(null, context);
	}
}
