/*
 * Tests YouTubeActivity against a local HttpServer that serves a feed read from
 * stubs/youtube-feed.xml. The activity starts YouTubeService with the feed URL, and runService
 * takes that queued start and runs the service by hand. Between requests a test can edit the
 * served feed or set it to null, and a latch gate can hold an answer so the refresh progress is
 * seen mid-request. Because the HTTP exchange happens on real threads, await mixes real sleeps
 * with idling the main looper.
 */
package com.lorrolia.djopusremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    /**
     * Bound to port 0 so the system picks a free port; open() builds the URL from the port
     * actually bound.
     */
    private HttpServer server;
    // The served feed; null answers HTTP 500. A set gate holds the answer until it opens.
    private volatile String feed;
    /**
     * Volatile because the server's handler thread reads both fields while the test thread sets
     * them.
     */
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        feed = new String(Files.readAllBytes(Paths.get("stubs/youtube-feed.xml")), "UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The feed is read once, so a change during the request cannot split one answer.
            String body = feed;
            if (body == null) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                // A length of 0 sends a chunked body of any size.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private YouTubeActivity open() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        // The feed URL goes in the "URL" extra, and setup() takes the activity through create,
        // start and resume.
        return Robolectric.buildActivity(YouTubeActivity.class, new Intent().putExtra("URL", url)).setup().get();
    }

    // Runs the YouTubeService request the activity started.
    private static void runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // getNextStartedService removes the intent it returns, so a later call gives null unless
        // another start happened, as at 323.
        assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(YouTubeService.class, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls of 10 ms, about 5 seconds, then the final assert fails if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView list(YouTubeActivity activity) {
        return activity.findViewById(R.id.list);
    }

    private YouTubeActivity openLoaded() throws InterruptedException {
        YouTubeActivity activity = open();
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        runService();
        // Three rows match the three entries of the stub feed; the progress view must be visible
        // before loading and gone after.
        await(() -> list(activity).getChildCount() == 3 && progress.getVisibility() == View.GONE);
        return activity;
    }

    private static int spanCount(YouTubeActivity activity) {
        return ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount();
    }

    @Test
    public void listsFeedVideosAndSkipsReloadWithinFiveMinutes() throws Exception {
        YouTubeActivity activity = openLoaded();
        TextView title = list(activity).getChildAt(0).findViewById(R.id.title);
        assertEquals("Night Remix", title.getText().toString());
        // The default screen gives a single column.
        assertEquals(1, spanCount(activity));

        YouTubeActivity reopened = open();
        // A reopen within five minutes starts no service, yet the list still fills with the three
        // stored videos.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        await(() -> list(reopened).getChildCount() == 3);
    }

    // Clicks refresh and checks its progress is shown while the feed is read, then hidden.
    private void refresh(YouTubeActivity activity) throws InterruptedException {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // A fresh latch per refresh makes the server hold its answer until countDown, so the
        // expanded action view can be seen while the read is pending.
        gate = new CountDownLatch(1);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        runService();
        await(item::isActionViewExpanded);
        gate.countDown();
        await(() -> !item.isActionViewExpanded());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void refreshReloadsWithProgressAndDropsVideosLeftOutOfTheFeed() throws Exception {
        YouTubeActivity activity = openLoaded();
        // With (?s) the dot spans newlines, and the lazy .*? removes only the entry whose id is
        // stubVideo01.
        feed = feed.replaceFirst("(?s)<entry>\\s*<id>yt:video:stubVideo01.*?</entry>", "");
        refresh(activity);
        await(() -> list(activity).getChildCount() == 2);

        // A failed read still ends the refresh and keeps the videos.
        feed = null;
        refresh(activity);
        // The count is read from the content provider, so the two stored videos outlive the failed
        // read.
        assertEquals(2, activity.getContentResolver().query(YouTubeContract.VideoDb.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void newerVideoListsFirstAndATapOpensIt() throws Exception {
        YouTubeActivity activity = openLoaded();
        feed = feed.replace("</feed>", "<entry><yt:videoId>stubVideo04</yt:videoId><title>New Drop</title>"
                + "<published>2021-01-01T00:00:00+00:00</published></entry></feed>");
        refresh(activity);
        // The adapter's count is used because it includes rows not laid out as children.
        await(() -> list(activity).getAdapter().getItemCount() == 4);
        View row = list(activity).getChildAt(0);
        assertEquals("New Drop", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A tap opens the watch URL built from the video id with ACTION_VIEW.
        assertEquals("https://www.youtube.com/watch?v=stubVideo04", view.getDataString());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void wideScreenGetsMoreColumns() throws Exception {
        YouTubeActivity activity = open();
        await(() -> spanCount(activity) == 3);
        // Attached again, the list keeps its columns.
        RecyclerView list = list(activity);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(activity));
    }

    @Test
    public void eachScreenRefreshesItsOwnFeed() throws Exception {
        YouTubeActivity first = openLoaded();
        // The second screen's URL points at port 1, and its start is cleared, so the next started
        // service can only come from the first screen's refresh.
        Robolectric.buildActivity(YouTubeActivity.class, new Intent().putExtra("URL", "http://127.0.0.1:1/other")).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        assertTrue(shadowOf(first).clickMenuItem(R.id.refresh));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(first.getIntent().getStringExtra("URL"), intent.getStringExtra("URL"));
    }

    @Test
    public void thumbTintFollowsPressedState() throws Exception {
        View thumb = list(openLoaded()).getChildAt(0).findViewById(R.id.thumb);
        // PorterDuffColorFilter compares color and mode, so this checks a gray SRC_IN tint at rest
        // and red once pressed.
        assertEquals(new PorterDuffColorFilter(0xFF808080, PorterDuff.Mode.SRC_IN), ((TintableImageView) thumb).getColorFilter());
        thumb.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN), ((TintableImageView) thumb).getColorFilter());
    }
}
