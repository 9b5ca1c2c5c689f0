/*
 * Gives the base class its feed URL and shows or hides the progress view while a feed refresh
 * runs.
 */
package com.lorrolia.djopusremixviral;

import android.view.View;

/**
 * The YouTube feed screen. Its feed is the youtube_feed_url resource, unless the intent's URL
 * extra names another.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    @Override
    protected String getFeedUrl() {
        String url = getIntent().getStringExtra("URL");
        // Only a missing extra falls back to the resource.
        return url != null ? url : getString(R.string.youtube_feed_url);
    }

    @Override
    protected void onFeedRefreshStarting() {
        // Expects the layout to contain a view with the id progress.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFeedRefreshStopped() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
