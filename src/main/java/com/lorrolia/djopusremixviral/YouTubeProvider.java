/*
 * Content provider over a SQLite database with two tables. Every call maps its URI to a table
 * through uriMatcher, and for a URI ending in a numeric id adds an _id condition to the caller's
 * selection. Inserting a channel whose link is already stored returns the existing row instead of
 * adding one. Writes that change rows notify observers on the given URI, and query cursors watch
 * that URI, so they learn of those changes. The schema is created on first open.
 */
package com.lorrolia.djopusremixviral;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store of YouTube channels and their videos, at the URIs of YouTubeContract.
 */
public class YouTubeProvider extends ContentProvider {
    /**
     * Match codes from uriMatcher; each _ID code is the same table plus a row id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.ChannelDb.TABLE, CHANNELS);
        // # matches only digits, so a non-numeric last segment is an unknown URI.
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.ChannelDb.TABLE + "/#", CHANNEL_ID);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.VideoDb.TABLE, VIDEOS);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, YouTubeContract.VideoDb.TABLE + "/#", VIDEO_ID);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; that happens on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An unknown URI throws IllegalArgumentException here, before the database is touched.
        String table = getTable(uri);
        // Videos come newest first unless another order is asked for.
        if (sortOrder == null && table.equals(YouTubeContract.VideoDb.TABLE)) {
            sortOrder = "pubdate DESC";
        }
        // For example, videos/42 with selection 'channel_id = ?' and args ['3'] queries
        // '(channel_id = ?) AND (_id = ?)' with ['3', '42']. With no selection it is just '_id =
        // ?' with ['42'].
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // A later notifyChange on this URI, as insert, update and delete send, marks the cursor's
        // data as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = getTable(uri);

        // A channel is stored once per link; inserting it again gives back the stored one.
        if (uriMatcher.match(uri) == CHANNELS) {
            Cursor cursor = db.query(table, new String[]{"_id"}, "link = ?",
                    new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // For example, inserting a link already stored as row 7 returns channels/7,
                    // changes nothing and sends no notification.
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        long id = db.insert(table, null, values);
        // db.insert returns -1 rather than throwing on a failed insert, such as one the UNIQUE
        // link constraint rejects; the caller then gets null and no notification is sent.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(getTable(uri), values,
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        // Observers are told only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(getTable(uri),
                getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return YouTubeContract.ChannelDb.TABLE;
            case VIDEOS:
            case VIDEO_ID:
                return YouTubeContract.VideoDb.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * True for URIs that name a single row.
     */
    private static boolean hasId(Uri uri) {
        int match = uriMatcher.match(uri);
        return match == CHANNEL_ID || match == VIDEO_ID;
    }

    // A URI ending in an id adds "_id = ?" to the selection.
    private static String getSelection(Uri uri, String selection) {
        return hasId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        // The last path segment is numeric, as the # pattern guarantees, and it is appended after
        // the caller's args so the placeholders line up.
        return hasId(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; a higher number here would make SQLiteOpenHelper call onUpgrade on
            // existing databases.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, so the database itself also rejects a second channel with the same
            // link.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            // channel_id holds a channels._id by value only; no foreign key is declared, so
            // deleting a channel leaves its videos in place.
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, video_id TEXT, "
                    + "description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
