/*
 * Tests AudioCacheService against a local HTTP server and records its local broadcasts. Intents
 * are built from package-prefixed action and extra names, and run reuses a single controller per
 * service class, as Android would. The slow path holds the second half of each body behind a
 * latch, so tests can see a download midway and cancel it. await is the shared pump: it starts
 * queued services and idles the main looper until a condition holds. The last test checks
 * AudioCacheMap's eviction directly.
 */
package com.lorrolia.djopusremixviral;

import static com.lorrolia.djopusremixviral.CacheItem.DownloadStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String X = "com.lorrolia.djopusremixviral.";
	/**
	 * Holds /slow responses at half length; tearDown opens it so held handler threads do not wait
	 * out their 10-second timeout.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Ordered by first start, so tearDown destroys services in the order they were created.
	 */
	private final Map<Class<?>, ServiceController<?>> running = new LinkedHashMap<>();
	private final List<Intent> got = new ArrayList<>();
	private final Application ctx = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Written on a server thread and read on the test thread, so it is volatile; it holds the
	 * Accept header of the latest request.
	 */
	private volatile String accept;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Serves 2000 bytes; under /slow only the first half until the gate opens.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			accept = ex.getRequestHeaders().getFirst("Accept");
			// The .html path returns a non-audio type, which the error test expects the service to
			// reject.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
			// The full length of 2000 is declared before any bytes are sent, so the client knows
			// the total while only 1000 have arrived.
			ex.sendResponseHeaders(200, 2000);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				if(path.startsWith("/slow")) {
					gate.await(10, TimeUnit.SECONDS);
				}
				out.write(new byte[1000]);
			} catch (Exception e) {
			}
		});
		// A thread pool lets other requests be served while one /slow response is waiting on the
		// gate.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for(String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(X + "AudioCache.broadcast." + a);
		}
		// The filter also carries the default category, so broadcasts sent with that category
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		newService();
	}

	@After
	public void tearDown() {
		// The gate opens before the server stops, so handlers held on /slow can finish.
		gate.countDown();
		for(ServiceController<?> c : running.values()) {
			c.destroy();
		}
		server.stop(0);
	}

	private void newService() throws Exception {
		// Destroying the old instance first gives the next START a fresh service, which is how the
		// save and load test simulates a restart.
		ServiceController<?> old = running.remove(AudioCacheService.class);
		if(old != null) {
			old.destroy();
		}
		cmd("START", "FILENAME", "");
		// run put the controller into running, so the service field always refers to the live
		// instance.
		service = (AudioCacheService) running.get(AudioCacheService.class).get();
	}

	private void cmd(String action, String extra, String value) throws Exception {
		// For example, cmd("DOWNLOAD", "FROM_URI", u) sends the action X +
		// "AudioCache.action.DOWNLOAD" with u under X + "extra.FROM_URI".
		run(new Intent(ctx, AudioCacheService.class).setAction(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value));
	}

	/** Starts a service intent as Android would: one instance a class. */
	private void run(Intent intent) throws Exception {
		Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<?> controller = running.get(c);
		if(controller == null) {
			// create runs only for the first intent of a class; later intents go to the same
			// instance through startCommand.
			running.put(c, controller = Robolectric.buildService(c, intent).create());
		}
		controller.withIntent(intent).startCommand(0, 1);
	}

	private void await(BooleanSupplier condition) throws Exception {
		// Gives up after 500 rounds, at least five seconds of real time, and the final assert then
		// fails the test.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Intent intent;
			while((intent = shadowOf(ctx).getNextStartedService()) != null) {
				run(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the first matching broadcast, not the latest, which is why some tests clear got
	 * before waiting again.
	 */
	private Intent got(String action) {
		for(Intent intent : got) {
			if(intent.getAction().equals(X + "AudioCache.broadcast." + action)) {
				return intent;
			}
		}
		return null;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private String download(String path) throws Exception {
		String u = url(path);
		cmd("DOWNLOAD", "FROM_URI", u);
		await(() -> service.getCacheItem(u).status == DOWNLOADED);
		return u;
	}

	@Test
	public void downloadsIntoCacheWithProgress() throws Exception {
		String b = download("/b.opus");
		String a = url("/slow/a.opus");
		cmd("DOWNLOAD", "FROM_URI", a);
		// A progress of 1000 means the download is held at the gate after the first flushed half.
		await(() -> {
			Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
			return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == 1000;
		});
		gate.countDown();
		await(() -> service.getCacheItem(a).status == DOWNLOADED);
		for(String u : new String[] {a, b}) {
			assertEquals(2000, new File(service.getFilePath(u)).length());
		}
		assertEquals("audio/*", accept);
		// b finished before a started, so b's is the first DOWNLOADED broadcast.
		assertEquals(b, got("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
		// A second DOWNLOAD for a cached URL answers with its path instead of fetching again.
		cmd("DOWNLOAD", "FROM_URI", b);
		assertEquals(service.getFilePath(b), got("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		// A cache hit leaves no download notification up.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerEndsInErrorAndOfflineRefuses() throws Exception {
		String u = url("/page.html");
		cmd("DOWNLOAD", "FROM_URI", u);
		await(() -> got("ERROR") != null);
		assertEquals(ERROR, service.getCacheItem(u).status);
		assertTrue(got("ERROR").getStringExtra(X + "extra.FILE").contains("text/html"));
		// Removing the active network makes enqueueDownload refuse and return false.
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(service.enqueueDownload(url("/o.opus"), false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String u = url("/slow/c.opus");
		cmd("DOWNLOAD", "FROM_URI", u);
		// Cancelling only once the status is DOWNLOADING makes sure the transfer is mid-stream.
		await(() -> service.getCacheItem(u).status == DOWNLOADING);
		service.cancelDownload(u);
		await(() -> shadowOf(ctx).peekNextStartedService() == null);
		// Opening the gate lets the held response finish, so the download can end as CANCELLED
		// with its partial file removed.
		gate.countDown();
		await(() -> service.getCacheItem(u).status == CANCELLED);
		assertFalse(new File(service.getFilePath(u)).exists());
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		String u = download("/d.opus");
		String path = service.getFilePath(u);
		cmd("DELETE", "FROM_URI", u);
		await(() -> got("DELETED") != null);
		assertFalse(new File(path).exists());
		assertEquals(READY, service.getCacheItem(u).status);
	}

	@Test
	public void saveThenLoadIntoFreshService() throws Exception {
		String u = download("/s.opus");
		cmd("SAVE_CACHE", "FILENAME", "s1");
		await(() -> got("SAVED") != null);
		newService();
		AudioCacheService.registerCacheMap("s1", null);
		service.setCurrentFile("s1");
		await(() -> got("LOADED") != null);
		assertTrue(service.isDownloaded(u));
		assertEquals(DOWNLOADED, service.getCacheItem(u).status);
	}

	@Test
	public void switchingFilesSavesTheOldOne() throws Exception {
		service.setCurrentFile("w1");
		// w1 does not exist yet, so switching to it ends in an ERROR broadcast before any
		// download.
		await(() -> got("ERROR") != null);
		String u = download("/w.opus");
		await(() -> got("SAVED") != null);
		// Clearing got makes the next got("SAVED") refer to the save triggered by the switch to
		// w2.
		got.clear();
		// The file is deleted first, so its later presence proves that the switch itself rewrote
		// w1.
		ctx.deleteFile("w1");
		service.setCurrentFile("w2");
		assertFalse(service.hasEntry(u));
		await(() -> got("SAVED") != null);
		assertEquals("w1", got("SAVED").getStringExtra(X + "extra.FILENAME"));
		assertTrue(AudioCacheMap.readFrom(ctx, "w1").isDownloaded(u));
		service.setCurrentFile("w1");
		assertTrue(service.hasEntry(u));
	}

	@Test
	public void loadIfNotFoundMergesAndRemembersMissing() throws Exception {
		String u = download("/m.opus");
		cmd("SAVE_CACHE", "FILENAME", "m1");
		await(() -> got("SAVED") != null);
		service.setCurrentFile("m2");
		assertFalse(service.hasEntry(u));
		service.loadIfNotFound("m1");
		// The merge takes m1's entries into the current map and then deletes the m1 file.
		await(() -> service.hasEntry(u) && !ctx.getFileStreamPath("m1").exists());
		service.loadIfNotFound("m3");
		// A missing file is remembered in preferences as notfound_ plus its name, so the second
		// call for m3 starts no service.
		await(() -> ctx.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_m3", false));
		assertTrue(ctx.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_m1", false));
		service.loadIfNotFound("m3");
		assertNull(shadowOf(ctx).getNextStartedService());
	}

	@Test
	public void updaterRecordsDownloadForOtherFile() throws Exception {
		service.setCurrentFile("u1");
		String u = url("/u.opus");
		service.download(u);
		// Switching away before the download finishes checks that the result goes into u1's saved
		// map rather than the current one.
		service.setCurrentFile("u2");
		await(() -> got("DOWNLOADED") != null);
		assertEquals(u, got("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
		AudioCacheMap saved = AudioCacheMap.readFrom(ctx, "u1");
		assertEquals(DOWNLOADED, saved.getStatus(u));
		assertTrue(saved.isDownloaded(u));
		assertFalse(service.hasEntry(u));
	}

	@Test
	public void mapPastSizeDropsOldUnpinned() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A map of size 2 takes three entries; the oldest unpinned one, b, is evicted, its
		// callback fires, and its file is deleted, while pinned a stays.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url));
		for(String k : new String[] {"a", "b", "c"}) {
			File file = new File(ctx.getCacheDir(), k);
			file.createNewFile();
			map.setPath(k, file.getPath());
			map.setPinned(k, k.equals("a"));
		}
		assertEquals(List.of("b"), deleted);
		assertFalse(new File(ctx.getCacheDir(), "b").exists());
		assertTrue(map.hasEntry("a") && map.hasEntry("c"));
	}
}
