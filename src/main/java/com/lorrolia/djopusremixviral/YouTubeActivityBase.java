/*
 * Shows a YouTube channel's videos from a content provider through a cursor loader and refreshes
 * the feed in the background through YouTubeService. loadFeed inserts a channel row for the feed
 * URL and reads its last_update column. A refresh is started when forced, when that column is
 * empty or unparseable, or when it is more than five minutes old; it clears the column, registers
 * a response receiver and starts the service. When a finished broadcast arrives for this URL, the
 * response receiver hides progress, unregisters itself and writes the current date back to
 * last_update. A non-null response receiver is what blocks overlapping loads. onPause drops both
 * receivers and stops the service.
 */
package com.lorrolia.djopusremixviral;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Set in onCreate. Both receivers match incoming broadcasts against it.
     */
    private String feedUrl;

    /**
     * -1 means the account id has not been looked up yet; onCreate fills it in once.
     */
    int accountId = -1;
    /**
     * Stays -1 until loadFeed finds the channel row; onCreateLoader puts it in the query's
     * selection.
     */
    private long channelId = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before the menu exists, so onCreateOptionsMenu can show it
     * once the refresh item is available.
     */
    private boolean refreshPending;
    /**
     * Non-null while a feed load is in flight; loadFeed returns early while it is set.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    protected abstract String getFeedUrl();

    protected abstract void onFeedRefreshStarting();

    protected abstract void onFeedRefreshStopped();

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        int id = loader.getId();
        Cursor cursor = (Cursor) data;

        // Loader id 1 is the only loader this class starts.
        if (id == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached before the start receiver and loadFeed run, since both compare against or send
        // this URL.
        feedUrl = this.getFeedUrl();

        if (accountId == -1) {
            accountId = AccountUtil.getAccountId(this);
        }

        this.registerStartReceiver();
        // Runs before initLoader so that, when the channel row is found, channelId is set before
        // onCreateLoader builds its selection.
        this.loadFeed(false, false);

        // load feed items
        if (feedUrl != null && !feedUrl.equals("")) {
            // initialize loader for channel items
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // load ad
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.

        String[] projection = new String[]{
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb",
        };

        // For example, channel 42 gives "channel_id = ?" with argument "42", and with a saved
        // refresh date D it becomes "channel_id = ? AND last_update >= ?" with arguments "42" and
        // D.
        String selection = "channel_id = ?";
        String[] selectionArgs = new String[]{Long.toString(channelId)};

        // Keys are channel ids.
        SharedPreferences prefs = this.getSharedPreferences("com.lorrolia.djopusremixviral.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String strLastRefreshDate = null;
        // When no date is stored for the channel, all of its rows are selected.
        if (prefs != null) {
            strLastRefreshDate = prefs.getString(Long.toString(channelId), null);
        }

        if (strLastRefreshDate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[]{Long.toString(channelId), strLastRefreshDate};
        }

        // Now create and return a CursorLoader that will take care of creating a Cursor for the data being displayed.
        return new android.support.v4.content.CursorLoader(this,
                YouTubeContract.VideoDb.CONTENT_URI,
                projection,
                selection,
                selectionArgs, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.
        // We need to make sure we are no longer using it.
        swapCursor(null);
    }

    /**
     * Does nothing when no receiver is registered; clearing the field lets loadFeed start a new
     * request.
     */
    final protected void unregisterResponseReceiver() {
        // unregister broadcast listener
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    private void registerStartReceiver() {
        // onCreate and onResume both call this method; the null check keeps the receiver from
        // being registered twice.
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter("com.lorrolia.djopusremixviral.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    public final void refreshFeed() {
        this.loadFeed(true, false);
    }

    public final void loadFeed(boolean forceRefresh, boolean loadNextPage) {
        // to not trigger multiple requests
        if (responseReceiver != null) {
            // A load is already waiting for its response broadcast.
            return;
        }

        // Without a feed URL there is no channel to resolve and nothing to fetch.
        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }

        // get or create channelId
        ContentResolver cr = getContentResolver();

        ContentValues channelValues = new ContentValues();
        channelValues.put("title", feedUrl);
        channelValues.put("link", feedUrl);

        // The returned URI is queried next and its id becomes channelId.
        Uri channel = cr.insert(YouTubeContract.ChannelDb.CONTENT_URI, channelValues);
        boolean doLoad = false;

        String strCurrentDate = DateUtil.getCurrentDateString();

        // if channelId exists check last update field
        Cursor cursor = cr.query(channel, null, null, null, null);
        // If the insert or query returns no row, doLoad stays false and channelId keeps its
        // earlier value.
        if (cursor != null && cursor.moveToFirst()) {
            // get channelId
            channelId = ContentUris.parseId(channel);

            // check last update date and only reload after a few minutes or if instructed by forceRefresh
            if (!forceRefresh) {
                // Throws if the channel row has no last_update column.
                int columnIndex = cursor.getColumnIndexOrThrow("last_update");
                String strLastRefreshDate = cursor.getString(columnIndex);
                // An empty value also marks a refresh that was started but never finished, because
                // a load clears this column until its response arrives.
                if (strLastRefreshDate == null || strLastRefreshDate.equals("")) {
                    doLoad = true;
                } else {
                    Date lastModDate = DateUtil.parseDate(strLastRefreshDate);

                    if (lastModDate != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(lastModDate);
                        // For example, a last update at 10:00 gives a refresh time of 10:05; at
                        // 10:06 compareTo is negative and a load runs, while at 10:03 it is
                        // positive and none does.
                        cal.add(Calendar.MINUTE, 5);
                        Date refreshDate = cal.getTime();
                        Date currentDate = DateUtil.parseDate(strCurrentDate);

                        // if last modified timestamp is older than five minutes (or empty)
                        long val = -1;
                        // If either date fails to parse, val stays -1 and a load runs.
                        if (refreshDate != null && currentDate != null) {
                            val = refreshDate.compareTo(currentDate);
                        }

                        if (val < 0) {
                            doLoad = true;
                        }
                    } else {
                        // A stored date that cannot be parsed forces a reload.
                        doLoad = true;
                    }
                }
            } else {
                doLoad = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (doLoad) {
            // display progress bar
            if (!forceRefresh) {
                // Forced refreshes skip this callback; their progress is shown through the start
                // and response broadcasts.
                onFeedRefreshStarting();
            }

            // create filter
            IntentFilter responseFilter = new IntentFilter("com.lorrolia.djopusremixviral.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register broadcast receiver
            responseReceiver = new YouTubeResponseReceiver();
            // Registered before the service starts so its completion broadcast is not missed.
            registerReceiver(responseReceiver, responseFilter);

            // reset status values
            ContentValues updateValues = new ContentValues();
            // Cleared so that a refresh interrupted before its response leaves last_update empty,
            // which makes the next non-forced load run.
            updateValues.put("last_update", "");
            cr.update(YouTubeContract.ChannelDb.CONTENT_URI, updateValues, "_id=?", new String[]{"" + channelId});

            // load feed
            Intent serviceIntent = new Intent(this, YouTubeService.class);
            // The service receives the URL, the channel row id, a request to drop items no longer
            // in the feed, and whether to fetch the next page.
            serviceIntent.putExtra("URL", feedUrl);
            serviceIntent.putExtra("CHANNEL_ID", channelId);
            serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            serviceIntent.putExtra("NEXT_PAGE", loadNextPage);
            startService(serviceIntent);
        } else {
            this.unregisterResponseReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube, menu);

        // A progress request that arrived before the menu existed is shown now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Forced refresh; it is ignored while a response receiver is still registered.
                loadFeed(true, false);
                break;

            default:
                return super.onOptionsItemSelected(item);

        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // register broadcast receiver
        this.registerStartReceiver();

        // refresh feed
        this.loadFeed(false, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Dropping the response receiver means an interrupted refresh never writes last_update, so
        // the loadFeed call in onResume reloads the feed.
        super.onPause();

        // unregister broadcast receiver
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        this.unregisterResponseReceiver();

        // hide search progress
        hideRefreshProgress();

        // stop service
        Intent stopIntent = new Intent(this, YouTubeService.class);
        // Stops any refresh that is still running, since nothing is listening for its result any
        // more.
        stopService(stopIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    protected final void showRefreshProgress() {
        // Without the menu item, the request is stored in refreshPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void hideRefreshProgress() {
        // onFeedRefreshStopped and the pending-flag reset run even when the menu item does not
        // exist yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        onFeedRefreshStopped();
        refreshPending = false;
    }

    /**
     * Registered for FEED_STARTING broadcasts; it shows progress only for this activity's feed
     * URL.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            // feed received from broadcast
            if (url != null && url.equals(feedUrl)) {
                showRefreshProgress();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // A missing STARTING extra is treated as a finished refresh.
            boolean refreshing = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.lorrolia.djopusremixviral.intent.action.FEED_STARTING")) {
                showRefreshProgress();
            } else {
                // feed received from broadcast
                if (url != null && url.equals(feedUrl)) {
                    if (refreshing) {
                        showRefreshProgress();
                    } else {
                        // Progress is hidden, the receiver is unregistered so loadFeed can run
                        // again, and then the current date is stored as the channel's last update.
                        hideRefreshProgress();

                        // unregister broadcast listener
                        unregisterResponseReceiver();

                        // save the refresh date for the channel
                        String strCurrentDate = DateUtil.getCurrentDateString();
                        ContentResolver cr = getContentResolver();
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("last_update", strCurrentDate);
                        // Writing last_update completes the refresh, so the five-minute check in
                        // loadFeed counts from this time.
                        cr.update(YouTubeContract.ChannelDb.CONTENT_URI, updateValues, "_id=?", new String[]{"" + channelId});
                    }
                }
            }
        }
    }
}
