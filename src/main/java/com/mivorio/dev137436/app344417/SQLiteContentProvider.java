/*
 * Supplies the write side of a ContentProvider on top of SQLite. onCreate asks the subclass for
 * its open helper and keeps it in openHelper. insert, update and delete pass their arguments
 * unchanged to the subclass's InDatabase methods and return what those return. query and getType
 * stay abstract for subclasses to supply, and notifyChange is a shortcut for subclasses after they
 * write.
 */
package com.mivorio.dev137436.app344417;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Base of the app's SQLite-backed content providers: it creates the subclass's open helper and
 * hands insert, update and delete to the subclass's database methods.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * This is null until onCreate runs. Subclasses reach their database through it.
     */
    protected SQLiteOpenHelper openHelper;

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        // Returning true reports the provider as loaded, whatever the subclass's helper does.
        return true;
    }

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertInDatabase(Uri uri, ContentValues values);

    public abstract int updateInDatabase(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteInDatabase(Uri uri, String selection, String[] selectionArgs);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertInDatabase(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateInDatabase(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteInDatabase(uri, selection, selectionArgs);
    }

    /**
     * Tells observers of the URI, and of the URIs above it, that its data changed.
     */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
