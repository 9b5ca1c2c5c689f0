/*
 * Fetches a channel's video feed over HTTP, parses each entry into a ContentValues row, and writes
 * the rows to the video table through the ContentResolver. onHandleIntent runs once per intent on
 * the IntentService worker thread, in this order: the starting broadcast, then readFeed, then
 * storeVideos, then the processed broadcast. readFeed opens the connection and passes a
 * namespace-aware pull parser to parseEntries, which converts dates through toDateString.
 * storeVideos updates or inserts each row and, when asked, deletes the channel's rows that are not
 * in the feed.
 */
package com.lorrolia.djopusremixviral;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a channel's feed in YouTube's Atom format and stores its videos under CHANNEL_ID.
 * Broadcasts FEED_STARTING before and FEED_PROCESSED after, both with the URL.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID extra gives -1, and storeVideos then uses "-1" as the channel in
        // every query.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);

        sendFeedBroadcast("com.lorrolia.djopusremixviral.intent.action.FEED_STARTING", url, true);
        // Only IOException and XmlPullParserException are caught, so a failed fetch or parse still
        // sends FEED_PROCESSED and stores nothing.
        try {
            List<ContentValues> videos = readFeed(url);
            // REMOVE_ITEMS_NOT_IN_FEED defaults to false, so rows are only added or updated unless
            // the caller asks for pruning.
            storeVideos(channelId, videos, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Unable to read feed " + url, e);
        }
        sendFeedBroadcast("com.lorrolia.djopusremixviral.intent.action.FEED_PROCESSED", url, false);
    }

    /**
     * Both broadcasts carry the same URL extra; STARTING lets one receiver registered for both
     * actions tell them apart.
     */
    private void sendFeedBroadcast(String action, String url, boolean starting) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("URL", url);
        broadcast.putExtra("STARTING", starting);
        sendBroadcast(broadcast);
    }

    private List<ContentValues> readFeed(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 is thrown as an IOException such as "HTTP 404", so parsing
            // never runs on an error body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns local names, so yt:videoId arrives as "videoId"
            // and media:thumbnail as "thumbnail".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the charset from the XML declaration.
            parser.setInput(in, null);
            return parseEntries(parser);
        } finally {
            connection.disconnect();
        }
    }

    // Each <entry> gives a video: yt:videoId, title, published, and in media:group the thumbnail
    // and description.
    private static List<ContentValues> parseEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ContentValues> videos = new ArrayList<>();
        // Stays null outside an entry, so feed-level tags such as the channel's own title are
        // skipped.
        ContentValues video = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null for text events; the constant-first equals calls below accept that.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("entry".equals(name)) {
                    video = new ContentValues();
                } else if (video == null) {
                    continue;
                } else if ("videoId".equals(name)) {
                    video.put("video_id", parser.nextText());
                } else if ("title".equals(name) && !video.containsKey("title")) {
                    video.put("title", parser.nextText());
                } else if ("published".equals(name)) {
                    video.put("pubdate", toDateString(parser.nextText()));
                } else if ("thumbnail".equals(name)) {
                    // The url attribute is stored; if an entry has several thumbnails, the last
                    // one wins because put overwrites.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                } else if ("description".equals(name)) {
                    video.put("description", parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && "entry".equals(name)) {
                // Entries without a videoId are dropped, because storeVideos keys every update on
                // video_id.
                if (video.containsKey("video_id")) {
                    videos.add(video);
                }
                video = null;
            }
        }
        return videos;
    }

    // Feed dates such as 2020-09-30T12:00:00+00:00 are stored in DateUtil's format.
    private static String toDateString(String feedDate) {
        try {
            // The XXX pattern accepts offsets such as +00:00 and also Z; any other text is stored
            // unchanged by the catch below.
            return DateUtil.formatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(feedDate));
        } catch (ParseException e) {
            return feedDate;
        }
    }

    private void storeVideos(long channelId, List<ContentValues> videos, boolean removeOthers) {
        ContentResolver cr = getContentResolver();
        String channel = Long.toString(channelId);
        // One timestamp is shared by every row written in this pass.
        String now = DateUtil.getCurrentDateString();

        StringBuilder notIn = new StringBuilder();
        List<String> args = new ArrayList<>();
        // The channel goes first so the argument order matches the selection, where channel_id
        // comes before the NOT IN list.
        args.add(channel);
        for (ContentValues video : videos) {
            video.put("channel_id", channelId);
            video.put("last_update", now);
            String videoId = video.getAsString("video_id");
            // Acts as an upsert: update by channel and video id, and insert only when no row
            // matched.
            if (cr.update(YouTubeContract.VideoDb.CONTENT_URI, video, "channel_id = ? AND video_id = ?",
                    new String[]{channel, videoId}) == 0) {
                cr.insert(YouTubeContract.VideoDb.CONTENT_URI, video);
            }
            // Builds one placeholder per video; for v1 and v2 this gives "?,?" and the arguments
            // [channel, v1, v2].
            notIn.append(notIn.length() == 0 ? "?" : ",?");
            args.add(videoId);
        }

        if (removeOthers) {
            String selection = "channel_id = ?";
            // With an empty feed the NOT IN clause is left off, so every video of the channel is
            // deleted.
            if (notIn.length() > 0) {
                selection += " AND video_id NOT IN (" + notIn + ")";
            }
            cr.delete(YouTubeContract.VideoDb.CONTENT_URI, selection, args.toArray(new String[0]));
        }
    }
}
