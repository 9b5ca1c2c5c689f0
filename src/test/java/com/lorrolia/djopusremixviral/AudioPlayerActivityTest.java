/*
 * Tests the audio player activity from playlist file to playback, against a local HTTP server that
 * serves track info, audio, and 404s. open writes a playlist file when given tracks and then
 * launches the activity. await starts every service intent the app sends, except
 * SoundboardService, whose intent is kept in played so a test can set up media info first and
 * start it by hand. Dialog contents and toasts show what the user sees for info lookups and for
 * failures.
 */
package com.lorrolia.djopusremixviral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so later intents reach the same instance, as on a device.
	 */
	private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
	private HttpServer server;
	/**
	 * Set only by await; it stays null when nothing was sent to the player.
	 */
	private Intent played;

	@Before
	public void setUp() throws Exception {
		// /info answers track info, /song.opus audio, anything else 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = path.equals("/info") ? "{\"artist\":\"Opus\",\"details\":\"Remix\",\"image\":\"cover.png\"}".getBytes() : new byte[100];
			ex.getResponseHeaders().set("Content-Type", path.equals("/info") ? "application/json" : "audio/ogg");
			ex.sendResponseHeaders(path.equals("/info") || path.equals("/song.opus") ? 200 : 404, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		for (ServiceController<?> c : running.values()) {
			c.destroy();
		}
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the services the app starts, as Android would, until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Intent intent;
			while ((intent = shadowOf(ctx).getNextStartedService()) != null) {
				Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				if (c == SoundboardService.class) {
					played = intent;
					continue;
				}
				ServiceController<?> controller = running.get(c);
				if (controller == null) {
					running.put(c, controller = Robolectric.buildService(c, intent).create());
				}
				controller.withIntent(intent).startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private ListView open(String... files) throws Exception {
		// Without files, no playlist file is written, and the activity builds its list from its
		// resource arrays.
		if (files.length > 0) {
			Playlist playlist = new Playlist("p", "Mix");
			for (String file : files) {
				// Only /song.opus gets the /info link; the other tracks get an empty link, which
				// the long-press test relies on.
				playlist.tracks.add(new AudioItem(url(file), file, file.equals("/song.opus") ? url("/info") : "", "opus"));
			}
			// The file name matches the activity class, so the activity loads this playlist when
			// it starts.
			new Playlist.PlaylistLoader(playlist).save(ctx, "Audioplayer_1601634781_3f8c6c6dc1.playlist");
		}
		ListView list = Robolectric.setupActivity(Audioplayer_1601634781_3f8c6c6dc1.class).getListView();
		await(() -> list.getCount() > 0);
		return list;
	}

	private String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Joins the dialog's title and message with "|", so one assert covers both.
		return shadowOf(dialog).getTitle() + "|" + ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	@Test
	public void withoutPlaylistFileListsTheArraysAndSavesThem() throws Exception {
		ListView list = open();
		assertEquals(3, list.getCount());
		assertEquals("Track 1", list.getItemAtPosition(0));
		// With no file present, the activity saves the list built from the arrays under its own
		// name.
		await(() -> ctx.getFileStreamPath("Audioplayer_1601634781_3f8c6c6dc1.playlist").exists());
	}

	@Test
	public void chosenTrackIsDownloadedAndPlayed() throws Exception {
		ListView list = open("/song.opus");
		shadowOf(list).performItemClick(0);
		await(() -> played != null);
		assertEquals(0, played.getIntExtra("com.lorrolia.djopusremixviral.extra.TRACK_INDEX", -1));
		// 100 bytes is the full body the server sends for /song.opus, so the downloaded file is
		// complete.
		assertEquals(100, new File(played.getData().getPath()).length());
		// The media shadow needs info for this data source, with duration 1000 and no preparation
		// delay, before the player can reach Playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getData().toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SoundboardService player = Robolectric.buildService(SoundboardService.class, played).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.State.Playing, player.state);
	}

	@Test
	public void failedFetchShowsItsMessage() throws Exception {
		ListView list = open("/gone.opus");
		shadowOf(list).performItemClick(0);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Offline, the click is refused at once with a toast, so no await is needed and nothing is
		// played.
		shadowOf(list).performItemClick(0);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertNull(played);
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		ListView list = open("/song.opus", "/plain.opus");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Waits until the progress dialog shown during the info fetch has been replaced by the
		// info dialog.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("/song.opus|Opus\nRemix\ncover.png\n" + url("/info"), dialogText());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		// The track has no info link, so its dialog appears at once with an empty message.
		assertEquals("/plain.opus|", dialogText());
		// With the server stopped, the next info fetch fails with a toast and leaves the progress
		// dialog as the latest.
		server.stop(0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
