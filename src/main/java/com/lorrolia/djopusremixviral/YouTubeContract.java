/*
 * Builds the content URIs for YouTubeProvider's two tables from one authority. Each table name is
 * also the path segment that the provider matches.
 */
package com.lorrolia.djopusremixviral;

import android.net.Uri;

/**
 * The content URIs of YouTubeProvider. Channels have the columns _id, title, link and
 * last_update; videos have _id, channel_id, title, video_id, description, pubdate, thumb and
 * last_update.
 */
public final class YouTubeContract {
    /**
     * Must match the authority the provider is registered under, or these URIs will not resolve.
     */
    public static final String AUTHORITY = "com.lorrolia.djopusremixviral.youtube";

    private YouTubeContract() {
    }

    public static final class ChannelDb {
        public static final String TABLE = "channels";
        /**
         * The table name is the only path segment; appending /id addresses one row.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    public static final class VideoDb {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
