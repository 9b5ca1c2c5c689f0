/*
 * Walks through the app in a Robolectric environment: starts a local HTTP server that serves a
 * stub feed, launches every launcher activity of the package, drives the services they start, and
 * prints the visible text of each screen. Each activity gets the same 30-round loop, which starts
 * queued services, gives worker threads real time, and moves the main looper's clock forward
 * before the view tree is dumped by print.
 */
package com.lorrolia.djopusremixviral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The README's start: launches each launcher activity with its default intent, runs the services it
 * starts, and prints what its screen shows. The feed screen reads stubs/youtube-feed.xml from
 * 127.0.0.1. Not part of the test suite (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		byte[] feed = Files.readAllBytes(Paths.get("stubs/youtube-feed.xml"));
		// Port 0 asks the system for a free port, which is read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same stub feed with status 200, so the path in the feed URL does not
		// matter.
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, feed.length);
			ex.getResponseBody().write(feed);
			ex.close();
		});
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own launcher entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
			if (info.activityInfo.name.endsWith("YouTubeActivity")) {
				intent.putExtra("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/videos.xml");
			}
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			// Each of the 30 rounds drains the started services, sleeps 50 ms of real time so
			// worker threads can progress, and then advances the looper clock by 100 ms.
			for (int i = 0; i < 30; i++) {
				for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
					Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
				}
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			System.out.println("== " + activity.getTitle() + " (" + info.activityInfo.name + ")");
			print(activity.getWindow().getDecorView());
		}
		server.stop(0);
	}

	/**
	 * Depth-first over the view tree, printing only TextViews that are shown and have text; hidden
	 * or empty ones are skipped.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
