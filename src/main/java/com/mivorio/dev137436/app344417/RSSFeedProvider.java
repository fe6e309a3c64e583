/*
 * Exposes an SQLite database of feed channels and their entries through content URIs, which a
 * static UriMatcher turns into integer codes that every query, insert, update, delete, getType and
 * openFile call switches on. Channel inserts reuse any row that has the same title or link. Entry
 * inserts first look for an existing row by guid and title, then by title, thumb and optionally
 * pubdate, and then insert, rewrite or return the existing row, notifying observers only for some
 * changes. The lazily created database helper stores the external cache directory in a static
 * field that insert later reads, and it trims long channels when it is constructed. A new entry
 * with a thumbnail gets a file path in _data, which openFile serves.
 */
package com.mivorio.dev137436.app344417;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores RSS channels and their entries; entry thumbnails are cached as files
 * in the external cache directory.
 */
public class RSSFeedProvider extends SQLiteContentProvider {
	/**
	 * Maps each accepted path under the provider authority to one of the codes below; unmatched
	 * URIs yield NO_MATCH, which every switch sends to its default branch and an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;
	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;
	private static final int CHANNEL_ICON = 7;
	private static final int ALL_ENTRIES = 3;
	private static final int ENTRY_ID = 4;
	/**
	 * Code for "entrieslist/#", where the number is a channel id; only query and getType handle
	 * this code.
	 */
	private static final int ENTRIES = 5;
	/**
	 * Identity column maps given to SQLiteQueryBuilder for list queries, so a projection naming a
	 * column missing from the map is rejected rather than passed through to SQL.
	 */
	private static HashMap<String, String> channelProjectionMap;
	private static HashMap<String, String> entryProjectionMap;
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.mivorio.dev137436.app344417.provider.RSSFeed", "channels", CHANNELS);
		uriMatcher.addURI("com.mivorio.dev137436.app344417.provider.RSSFeed", "channels/#", CHANNEL_ID);
		uriMatcher.addURI("com.mivorio.dev137436.app344417.provider.RSSFeed", "channels/#/icon", CHANNEL_ICON);
		uriMatcher.addURI("com.mivorio.dev137436.app344417.provider.RSSFeed", "entries", ALL_ENTRIES);
		uriMatcher.addURI("com.mivorio.dev137436.app344417.provider.RSSFeed", "entries/#", ENTRY_ID);
		// Every "#" segment is read back later as path segment 1 and pasted into a WHERE clause as
		// the row or channel id.
		uriMatcher.addURI("com.mivorio.dev137436.app344417.provider.RSSFeed", "entrieslist/#", ENTRIES);

        channelProjectionMap = new HashMap<String, String>();
		channelProjectionMap.put("_id", "_id");
		channelProjectionMap.put("title", "title");
		channelProjectionMap.put("last_update", "last_update");
		channelProjectionMap.put("link", "link");
        
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
		entryProjectionMap.put("channel_id", "channel_id");
		entryProjectionMap.put("title", "title");
		entryProjectionMap.put("description", "description");
		entryProjectionMap.put("summary", "summary");
		entryProjectionMap.put("content", "content");
		entryProjectionMap.put("guid", "guid");
		entryProjectionMap.put("link", "link");
		entryProjectionMap.put("pubdate", "pubdate");
		entryProjectionMap.put("updated", "updated");
		entryProjectionMap.put("author", "author");        
		entryProjectionMap.put("thumb", "thumb");        
		entryProjectionMap.put("has_been_read", "has_been_read");        
		entryProjectionMap.put("last_update", "last_update");        
		entryProjectionMap.put("media_link", "media_link");        
		entryProjectionMap.put("_data", "_data");        
    }

    /**
     * Created once per provider instance by getDatabaseHelper and reused afterwards.
     */
    private DatabaseHelper dbHelper;

	/**
	 * Opens "rssfeed.db" at schema version 4; opening an older file runs onUpgrade, and opening a
	 * missing one runs onCreate.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "rssfeed.db", null, 4);
			// Must be set before anything reads the shared static field; clearThumbnailCache,
			// which onUpgrade can call from the next line's database open, depends on it.
			thumbCacheDir = context.getExternalCacheDir();
			// getWritableDatabase inside trimOldEntries is what first opens, creates or upgrades
			// the database, so trimming happens on every helper construction.
			trimOldEntries();
		}

		/**
		 * Deletes every entry listed in the cache directory, not only thumb_ files; it does
		 * nothing when the directory does not exist.
		 */
		private static void clearThumbnailCache()
		{
			if (thumbCacheDir.isDirectory())
			{
				String[] flist = thumbCacheDir.list();
				for (int i = 0; i < flist.length; i++) {
					File f = new File(thumbCacheDir, flist[i]);
					f.delete();
				}
			}
		}

		// Channels with more than 200 entries keep only their 100 newest; thumbnails of the rest are deleted
		private void trimOldEntries()
		{
			SQLiteDatabase db = getWritableDatabase();
			long channelId;
			String query = "";
			Cursor channelCursor;
			Cursor c = null;
			int dataColumn;
			String dataPath;
			File tfile;
			SQLiteStatement stmt;
            channelCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if(channelCursor != null && channelCursor.moveToFirst())
            {
                do
                {
                	// Column 0 is _id because the table declares it first, and ALTER TABLE only
                	// appends columns.
                	channelId = channelCursor.getLong(0);
                	// COUNT(*) is run as a compiled statement so simpleQueryForLong returns the
                	// single number directly.
                	query = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId;
                	stmt = db.compileStatement(query);
                    long count = stmt.simpleQueryForLong();
                    stmt.close();
                	if(count > 200)
                	{
                    	// Selects all but the 100 newest rows of this channel; LIMIT -1 means no
                    	// limit in SQLite. For a channel with 250 entries, count 250 exceeds 200,
                    	// so the 150 oldest by pubdate are chosen. pubdate is TEXT, so "newest"
                    	// follows string order.
                    	query = "SELECT * FROM rssfeed_entry " + 
                    			"WHERE _id in( " +
                    			"SELECT _id FROM rssfeed_entry " + 
                    			"WHERE channel_id=" + channelId + " " + 
                    			"ORDER BY pubdate DESC " + 
                    			"LIMIT -1 OFFSET 100)";
                    	// The previous channel's cursor is closed before it is replaced; the last
                    	// one is closed after the loop.
                    	if (c != null) {
                    		c.close();
                    	}
                    	c = db.rawQuery(query, null);
                        if(c.moveToFirst())
                        {
                        	do
                        	{
                        		dataColumn = c.getColumnIndex("_data");
                        		// Rows are skipped when the result has no _data column.
                        		if (dataColumn != -1) {
                        			dataPath = c.getString(dataColumn);
                        			tfile = new File(dataPath);
                        			if (tfile.exists()) {
                                		tfile.delete();
                        			}
                        		}
                        	} 
                        	while (c.moveToNext());
                        }
                    	// Uses the same subquery as the SELECT above, so the rows whose files were
                    	// just removed are the ones deleted. It must come after the SELECT,
                    	// because deleting first would lose the _data paths.
                    	query = "DELETE FROM rssfeed_entry " + 
                    			"WHERE _id in( " +
                    			"SELECT _id FROM rssfeed_entry " + 
                    			"WHERE channel_id=" + channelId + " " + 
                    			"ORDER BY pubdate DESC " + 
                    			"LIMIT -1 OFFSET 100)";
                    	db.execSQL(query);
                	}
                }while(channelCursor.moveToNext());
            }
            
            if (channelCursor != null) {
            	channelCursor.close();
            }
            if (c != null) {
                c.close();
            }
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
        	// title and link are each UNIQUE, so insertInDatabase returns the channel that repeats
        	// either one instead of inserting a second.
        	final String TABLE1 = "CREATE TABLE rssfeed_channel (" +
        			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        			"title TEXT UNIQUE," +
					"link TEXT UNIQUE," +
					"last_update TEXT);";
        	// channel_id has no constraint tying it to rssfeed_channel; the link between the
        	// tables exists only in the values that callers supply.
        	final String TABLE2 = "CREATE TABLE rssfeed_entry (" + 
        			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
        			"channel_id INTEGER," + 
					"title TEXT," + 
					"description TEXT," + 
					"summary TEXT," + 
					"content TEXT," + 
					"link TEXT," + 
					"pubdate TEXT," + 
					"updated TEXT," + 
					"author TEXT," + 
					"thumb TEXT," + 
					"has_been_read boolean," + 
					"media_link TEXT," + 
					"guid TEXT," + 
					"last_update TEXT," + 
					"_data TEXT);";

            db.execSQL(TABLE1);
            db.execSQL(TABLE2);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 4;
            // Versions 1 to 4 are migrated in place; any other old version drops both tables,
            // empties the thumbnail directory and recreates the schema.
            if ((newVersion == 4) && (oldVersion > 0) && (oldVersion <= 4)) {
            	final String TABLE2_4 = "ALTER TABLE rssfeed_entry ADD COLUMN ";
				// Cases fall through on purpose: from 1 all three columns are added, from 2 guid
				// and last_update are added, from 3 only last_update is added, and 4 matches no
				// case. A failed ALTER, for example on a column that already exists, is swallowed
				// so the later cases still run.
				switch (oldVersion)
				{
				case 1:
					//version > 1, add media link column
		        	try {
						db.execSQL(TABLE2_4 + "media_link TEXT");
		        	} catch (SQLException ex) { }
	            case 2:
	            	//version > 2, add guid field
		        	try {
						db.execSQL(TABLE2_4 + "guid TEXT");
		        	} catch (SQLException ex) { }
	            case 3:
	            	//version > 3, add last update field
		        	try {
						db.execSQL(TABLE2_4 + "last_update TEXT");
		        	} catch (SQLException ex) { }
				}
            }
            else
            {
            	db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
    			db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
    			clearThumbnailCache();
				onCreate(db);
            }
		}
	}

	@Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

	/**
	 * Shared by all provider instances and set only by the DatabaseHelper constructor.
	 */
	private static File thumbCacheDir;

    /**
     * Matches on title or link, as each is unique; returns the _id, or null if there is no match.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link)
    {
        Long channelId = null;
        Cursor channelCursor = null;
        try
        {
            // registry already contains items; attempt to find a match
            channelCursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? OR link=?",
                                  new String[] { title, link });
            if (channelCursor.moveToFirst())
            {
                // When the title matches one channel and the link matches another, whichever row
                // the cursor yields first is returned.
                channelId = channelCursor.getLong(0);
            }
        }
        finally
        {
            if (channelCursor != null) {
                channelCursor.close();
            }
        }
        return channelId;
    }

    /**
     * Returns null without querying when guid is null or empty; insertInDatabase defaults guid to
     * "", so entries without a guid always fall through to findEntryByTitle. Otherwise it returns
     * the first matching row as a column-name to string map.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title)
    {
    	Map<String, String> entryTable = null;
        Cursor entryRc = null;
        if(guid != null && guid.length() > 0) {
	        try
	        {
	            // registry already contains items; attempt to find a match
	        	String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
	        	ArrayList<String> params = new ArrayList<String>();
	        	params.add(guid);
	        	params.add(Long.toString(channelId));
	        	// insertInDatabase always supplies a title, so from there the match also requires
	        	// the same title.
	        	if(title != null) {
	        		query += " AND title=?";
	        		params.add(title);
	        	}
	            entryRc = db.rawQuery(query, params.toArray(new String[params.size()]));
	            if (entryRc.moveToFirst())
	            {
                    Long entryId = entryRc.getLong(0);
                    entryTable = new HashMap<String, String>();
                    entryTable.put("_id", Long.toString(entryId));
                    entryTable.put("updated", entryRc.getString(entryRc.getColumnIndexOrThrow("updated")));
                    // Column 0 (_id) is already stored, so the loop starts at 1. Values come back
                    // as strings, so a stored has_been_read reads as text such as "0".
                    for (int i = 1; i < entryRc.getColumnCount(); i++) {
                        String cName = entryRc.getColumnName(i);
                        String cValue = entryRc.getString(i);
                        entryTable.put(cName, cValue);
                    }
	            }
	        }
	        finally
	        {
	            if (entryRc != null) {
	                entryRc.close();
	            }
	        }
        }
        return entryTable;
    }

    /**
     * thumb is always bound; insertInDatabase defaults it to "", so entries without a thumbnail
     * match only other entries without one. pubdate narrows the match only when it is given.
     */
    private static Map<String, String> findEntryByTitle(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb)
    {
    	Map<String, String> entryTable = null;
        Cursor entryRc = null;
        try
        {
            // registry already contains items; attempt to find a match
        	String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
        	ArrayList<String> params = new ArrayList<String>();
        	params.add(title);
        	params.add(Long.toString(channelId));
        	params.add(thumb);
        	if(pubdate != null) {
        		query += " AND pubdate=?";
        		params.add(pubdate);
        	}
            entryRc = db.rawQuery(query, params.toArray(new String[params.size()]));
            if (entryRc.moveToFirst())
            {
                Long entryId = entryRc.getLong(0);
                entryTable = new HashMap<String, String>();
                entryTable.put("_id", Long.toString(entryId));
                entryTable.put("updated", entryRc.getString(entryRc.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < entryRc.getColumnCount(); i++) {
                    String cName = entryRc.getColumnName(i);
                    String cValue = entryRc.getString(i);
                    entryTable.put(cName, cValue);
                }
            }
        }
        finally
        {
            if (entryRc != null) {
                entryRc.close();
            }
        }
        return entryTable;
    }

    /**
     * Reports a change when any listed field differs between the stored map and the new values:
     * two nulls count as equal, and one null counts as changed. With stored author null and no new
     * author there is no change; with stored description "" and new "x" there is a change. It
     * checks every field without stopping early.
     */
    private static boolean hasChangedFields(Map<String, String> entryTable, ContentValues values, List<String> fields)
    {
    	boolean changed = false;
        for(String f : fields)
        {
            Object oldValue = entryTable.get(f);
            Object newValue = values.get(f);
            if(oldValue != null && newValue != null)
            {
                if(!oldValue.equals(newValue)) {
                	changed = true;
        		}
            }
            else if(oldValue != newValue)
            {
	            // one of them must be null, not both
        		changed = true;
            }
        }
        return changed;
    }

	@Override
	public final int deleteInDatabase(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		switch(uriMatcher.match(uri)) {
		case ENTRY_ID:
			// The URI id is combined with any caller selection, so "entries/5" with selection
			// "has_been_read=1" deletes WHERE "_id=5 AND (has_been_read=1)". Entrieslist URIs are
			// not accepted here.
			count = db.delete("rssfeed_entry",
					"_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection)? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case ALL_ENTRIES:
			count = db.delete("rssfeed_entry", selection, selectionArgs);
			break;
		case CHANNEL_ID:
			count = db.delete("rssfeed_channel",
					"_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection)? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case CHANNELS:
			count = db.delete("rssfeed_channel", selection, selectionArgs);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
        // Observers of the given URI are notified even when nothing was deleted.
        notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch(uriMatcher.match(uri)) {
		// Entries of one channel and all entries share the same directory MIME type.
		case ENTRIES: return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
		case ENTRY_ID: return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
		case CHANNELS: return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
		case CHANNEL_ID: return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
		case ALL_ENTRIES: return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public final Uri insertInDatabase(Uri uri, ContentValues values) {
		// has_date is a control flag, not a column: an absent flag means true, and false keeps
		// pubdate out of entry matching.
		Boolean parsedDate = values != null ? values.getAsBoolean("has_date") : null;
		if(parsedDate == null) {
			parsedDate = true;
		}
		
		ContentValues initialValues;
		if (values != null) {
			// The caller's values are copied so that the defaults and removals below never alter
			// them.
			initialValues = new ContentValues(values);
		}
		else {
			initialValues = new ContentValues();
		}
		
		if(initialValues.containsKey("has_date")) {
			// Removed because rssfeed_entry and rssfeed_channel have no has_date column, so
			// leaving it in would make the insert fail.
			initialValues.remove("has_date");
		}

		int uriMatch = uriMatcher.match(uri);
		Uri resultUri;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		switch(uriMatch) {
		case CHANNELS:
			if (!initialValues.containsKey("title")) {
				initialValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
			}
			if (!initialValues.containsKey("link")) {
				initialValues.put("link", "");
			}
			if (!initialValues.containsKey("last_update")) {
				initialValues.put("last_update", "");
			}
			// An existing channel's URI is returned without writing the new values or notifying
			// anyone.
			Long channelId = findChannelId(db, (String)initialValues.get("title"), (String)initialValues.get("link"));
			if (channelId == null) {
				// "title" is the null-column hack, so an otherwise empty insert still produces a
				// row.
				long registryId = db.insert("rssfeed_channel", "title", initialValues);
				if (registryId < 0)
					throw new IllegalStateException("could not insert content values: " + initialValues);
				resultUri = ContentUris.withAppendedId(FeedContract.Channel.CONTENT_URI, registryId);
				assert resultUri != null;
				notifyChange(resultUri);
			} else {
				resultUri = ContentUris.withAppendedId(FeedContract.Channel.CONTENT_URI, channelId);
			}
			break;
		case ALL_ENTRIES:
			if (!initialValues.containsKey("channel_id")) {
				// Entries without a channel id are filed under channel 0.
				initialValues.put("channel_id", 0);
			}
			if (!initialValues.containsKey("title")) {
				initialValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
			}
			if (!initialValues.containsKey("description")) {
				initialValues.put("description", "");
			}
			if (!initialValues.containsKey("summary")) {
				initialValues.put("summary", "");
			}
			if (!initialValues.containsKey("content")) {
				initialValues.put("content", "");
			}
			if (!initialValues.containsKey("link")) {
				initialValues.put("link", "");
			}
			if (!initialValues.containsKey("pubdate")) {
				initialValues.put("pubdate", DateParser.getCurrentDateString());
			}
			if (!initialValues.containsKey("updated")) {
				initialValues.put("updated", "");
			}
			if (!initialValues.containsKey("thumb")) {
				initialValues.put("thumb", "");
			}
			if (!initialValues.containsKey("has_been_read")) {
				initialValues.put("has_been_read", false);
			}
			// Computed after the default above, so it is true only when the caller passed a
			// non-empty updated value.
			boolean hasUpdates = !initialValues.get("updated").equals("");
			if (!initialValues.containsKey("media_link")) {
				initialValues.put("media_link", "");
			}
			if (!initialValues.containsKey("guid")) {
				initialValues.put("guid", "");
			}
			// An empty last_update is replaced with the current date just like a missing one.
			if (!initialValues.containsKey("last_update") || 
					initialValues.get("last_update").equals("")) {
				initialValues.put("last_update", DateParser.getCurrentDateString());
			}
			final long channel_id = initialValues.getAsLong("channel_id");
			String title = (String)initialValues.get("title");
			String guid = (String)initialValues.get("guid");
			String thumb = (String)initialValues.get("thumb");
			Long entryId = null;

			// The guid lookup runs first; only when it finds nothing does the title, thumb and
			// pubdate lookup run.
			Map<String, String> entryTable = findEntryByGuid(db, channel_id, guid, title);
			if(entryTable == null)
			{
				String pubdate = null;
				// When the caller sets has_date to false, pubdate may only be today's default, so
				// it is left out of the match.
				if(parsedDate) {
					pubdate = (String)initialValues.get("pubdate");
				}
				entryTable = findEntryByTitle(db, channel_id, title, pubdate, thumb);
			}

			if(entryTable == null)
			{
				try {
					// This entry doesn't exist in our table yet, so just add it.
					long registryId = db.insert("rssfeed_entry", "title", initialValues);
					if (registryId < 0) {
						throw new IllegalStateException("could not insert content values: " + initialValues);
					}
					entryId = registryId;
					resultUri = ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, entryId);
					
					if (thumb != null && !thumb.equals("")) {
						if (!thumbCacheDir.exists()) {
							thumbCacheDir.mkdirs();
						}

						// The file name needs the new row id, so the path is added after the
						// insert. For id 42 it is thumb_42.bmp in the cache directory.
						File dataPath = new File(thumbCacheDir, "thumb_" + entryId + ".bmp");
						initialValues.put("_data", dataPath.getPath());
					}
					else {
						initialValues.put("_data", "");
					}
			          
					// Rewrites the new row with every value, now including _data, which openFile
					// reads.
					db.update("rssfeed_entry", initialValues, "_id=?", new String[] { String.valueOf(entryId)});

					assert resultUri != null;
					notifyChange(resultUri);
					break;
				} catch(Exception ex) {
					ex.getMessage();
					entryId = null;
				}
			}
			else
			{
				// An existing entry keeps its read state unless the caller gives one.
				if (values == null || !values.containsKey("has_been_read")) {
					// Removing the key makes the update below leave the stored column as it is,
					// because update writes only the columns present. _data is never in these
					// values, so an existing thumbnail path is kept too.
					initialValues.remove("has_been_read");
				}
				String _id = entryTable.get("_id");
				if(_id != null) {
					entryId = Long.parseLong(_id);	
				} else {
					// something unexpected happened here
					entryId = null;
				}
				// A caller-supplied updated stamp always rewrites the row and skips the field
				// comparisons below.
				if (hasUpdates && (entryId != null)) {
					String oldUpdated = entryTable.get("updated");
					String newUpdated = (String)initialValues.get("updated");
					resultUri = ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, entryId);

					db.update("rssfeed_entry", initialValues, "_id=?", new String[] { String.valueOf(entryId)} );
					assert resultUri != null;
					// notify only when the stored update stamp differs
					if (oldUpdated == null || !oldUpdated.equals(newUpdated))
					{
						notifyChange(resultUri);
					}
					break;
				}
				// Changes confined to these fields are saved without notifying observers.
				List<String> additionalFields = Arrays.asList(
						"description",
						"summary", 
						"content",
						"link",
						"author",
						"last_update");
				boolean hasNewInfo = hasChangedFields(entryTable, initialValues, additionalFields);
				List<String> maxImpactFields = Arrays.asList(
						"title", 
						"pubdate",
						"updated",
						"thumb",
						"media_link");
				boolean maxImpactChanged = hasChangedFields(entryTable, initialValues, maxImpactFields);
				// Any change among either group triggers the write below; for example, a new
				// description alone is saved silently, while a new title is saved and announced.
				hasNewInfo |= maxImpactChanged;
				if(hasNewInfo)
				{
					resultUri = ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, entryId);
					db.update("rssfeed_entry", initialValues, "_id=?", new String[] { String.valueOf(entryId)} );
					assert resultUri != null;
					// only changes to the prominent fields are announced to observers
					if(maxImpactChanged) {
						notifyChange(resultUri);
					}
					break;
				}
			}
			// An unchanged entry returns its existing URI without any write; a failed insert
			// returns null.
			resultUri = entryId != null ? ContentUris.withAppendedId(FeedContract.Entry.CONTENT_URI, entryId) : null;
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return resultUri;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		switch (uriMatcher.match(uri)) {
		case ENTRY_ID:
			try
			{
				// openFileHelper looks up the _data column of this entry and opens that file in
				// the requested mode. The FileNotFoundException is rethrown without its message.
				return openFileHelper(uri, mode);
			}
			catch (FileNotFoundException e)
			{
				throw new FileNotFoundException();
			}
		default:
			throw new IllegalArgumentException("openFile only supported for entry id");
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;
		switch(uriMatcher.match(uri))
		{
		// Single-row lookups set no projection map, so any column may be requested.
		case ENTRY_ID:
			qb.setTables("rssfeed_entry");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case ALL_ENTRIES:
			qb.setTables("rssfeed_entry");
			qb.setProjectionMap(entryProjectionMap);
			// Entry lists default to newest first by pubdate text; channel lists have no default
			// order.
			orderBy = "pubdate DESC";
			break;
		case ENTRIES:
			qb.setTables("rssfeed_entry");
			qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
			qb.setProjectionMap(entryProjectionMap);
			orderBy = "pubdate DESC";
			break;
		case CHANNELS:
			qb.setTables("rssfeed_channel");
			qb.setProjectionMap(channelProjectionMap);
			break;
		case CHANNEL_ID:
			qb.setTables("rssfeed_channel");
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy2;
		// A caller's sortOrder replaces the default entirely.
		if(TextUtils.isEmpty(sortOrder)) {
			orderBy2 = orderBy;
		} else {
			orderBy2 = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy2);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public final int updateInDatabase(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		switch(uriMatcher.match(uri)) {
		case ENTRY_ID:
			// The id and caller selection are combined just as in deleteInDatabase, and
			// entrieslist URIs are rejected.
			count = db.update("rssfeed_entry", values,
					"_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection)? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case ALL_ENTRIES:
			count = db.update("rssfeed_entry", values, selection, selectionArgs);
			break;
		case CHANNEL_ID:
			count = db.update("rssfeed_channel", values,
					"_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection)? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case CHANNELS:
			count = db.update("rssfeed_channel", values, selection, selectionArgs);
			break;
		default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
        // The request URI is notified even when no row changed.
        notifyChange(uri);
		return count;
	}
}
