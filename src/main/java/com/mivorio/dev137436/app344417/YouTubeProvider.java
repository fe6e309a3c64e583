/*
 * Keeps a SQLite database of two tables behind three URIs (channels, channels/<id>, videos). Every
 * call maps its URI to a table, and for a channels/<id> URI it narrows the caller's selection to
 * that _id. Writes that change videos notify observers, so cursors from query, which watch their
 * own URI, can reload.
 */
package com.mivorio.dev137436.app344417;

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
 * Stores the YouTube channels and their videos (YouTubeContract). A channel is found again by its
 * title and link, so inserting it twice returns the same row; a video is found again by its
 * channel and video id, and inserting it again rewrites that row.
 */
public class YouTubeProvider extends SQLiteContentProvider {
    /**
     * Codes that uriMatcher returns. Any other URI matches NO_MATCH, and table, getType and
     * insertInDatabase throw IllegalArgumentException for it.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        // # matches digits only, so channels/abc is an unknown URI.
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL_ID);
        uriMatcher.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new SQLiteOpenHelper(context, "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // An empty last_update means the channel was never refreshed.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,"
                        + " link TEXT UNIQUE, last_update TEXT DEFAULT '')");
                // The pair key lets one video_id exist under several channels, and it makes a
                // second insert of the same pair conflict, which insertInDatabase resolves with
                // REPLACE.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT,"
                        + " last_update TEXT, UNIQUE (channel_id, video_id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static String table(Uri uri) {
        // Both channel codes share one table. The row filter for channels/<id> is added by where
        // and whereArgs, not here.
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return "channels";
            case VIDEOS:
                return "videos";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection, narrowed to the row that a channels/# URI names. */
    private static String where(Uri uri, String selection) {
        // For channels/5 with selection "title = ?" this gives "(title = ?) AND (_id = ?)".
        // whereArgs adds "5" last, so the placeholders and arguments stay in the same order.
        return uriMatcher.match(uri) == CHANNEL_ID ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        // The last path segment is the digits that # matched, passed as an argument, not pasted
        // into the SQL.
        return uriMatcher.match(uri) == CHANNEL_ID
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd.mivorio.youtube.channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.mivorio.youtube.channel";
            case VIDEOS:
                return "vnd.android.cursor.dir/vnd.mivorio.youtube.video";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The default applies only to videos and only when the caller gives no order. Channels
        // come back in whatever order SQLite returns them.
        if (sortOrder == null && uriMatcher.match(uri) == VIDEOS) {
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = openHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the URI it was queried with, so a notifyChange on the videos URI
        // reaches cursors opened on videos.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insertInDatabase(Uri uri, ContentValues values) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                long id;
                // A channel counts as the same only when both title and link match. A row that
                // matches on just one of them fails that column's UNIQUE constraint, and
                // insertOrThrow throws.
                Cursor cursor = db.query("channels", new String[] {"_id"}, "title = ? AND link = ?",
                        new String[] {values.getAsString("title"), values.getAsString("link")}, null, null, null);
                try {
                    // The cursor is closed in finally even when insertOrThrow throws.
                    id = cursor.moveToFirst() ? cursor.getLong(0) : db.insertOrThrow("channels", null, values);
                } finally {
                    cursor.close();
                }
                return ContentUris.withAppendedId(YouTubeContract.Channels.CONTENT_URI, id);
            case VIDEOS:
                // SQLite's REPLACE deletes the row that has the same (channel_id, video_id) and
                // inserts a new one, so a re-inserted video gets a new _id.
                id = db.insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The videos collection is notified whatever form the caller's URI had. Channel
                // inserts send no notice.
                notifyChange(YouTubeContract.Videos.CONTENT_URI);
                return ContentUris.withAppendedId(YouTubeContract.Videos.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int updateInDatabase(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Observers are woken only when at least one row changed. A no-op update or delete stays
        // silent.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int deleteInDatabase(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
