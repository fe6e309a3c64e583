/*
 * Base activity for screens that list the videos of one feed URL supplied by the subclass. On
 * create and on resume it inserts the feed as a channel row and uses the row's last_update time to
 * decide whether a refresh is due. If one is due, it clears that time, registers a receiver for
 * FEED_PROCESSED broadcasts and starts YouTubeService. The receivers expand the refresh menu item
 * while loading; when processing ends for this URL they collapse it and store the current time as
 * last_update. Loader 1 feeds the channel's video rows to the adapter, and onPause unregisters
 * both receivers and stops the service.
 */
package com.mivorio.dev137436.app344417;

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
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	protected CursorRecyclerAdapter adapter;
	/**
	 * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can show the
	 * indicator later.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem = null;
	/**
	 * Non-null exactly while a refresh is awaited; refreshFeed checks it so that a second update
	 * does not start.
	 */
	private YouTubeResponseReceiver responseReceiver = null;
	private YouTubeStartReceiver startReceiver = null;
	int feedIndex = -1;
	/**
	 * Row id of this feed's channel, taken from the inserted Uri once its row is found; -1 until
	 * then.
	 */
	private long channelId = -1;
	private String feedUrl;
	private int listPosition = 0;
	private int listOffset = 0;
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	
	protected abstract String getFeedUrl();
	protected abstract CursorRecyclerAdapter createAdapter();
    protected abstract void onRefreshComplete();
    protected abstract void onFeedUpdateStarted();
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			
			// FEED_STARTING shows the indicator for any URL; other broadcasts count only when
			// their URL matches this feed, and a false STARTING extra means processing has ended.
			if( intent.getAction().equals("com.mivorio.dev137436.app344417.intent.action.FEED_STARTING")) {
				showRefreshIndicator();				
			} else if(url != null && url.equals(feedUrl)) {
				if(starting) {
					showRefreshIndicator();				
				} else {
					hideRefreshIndicator();
					// Unregistering resets responseReceiver to null, which lets refreshFeed start
					// another update.
					unregisterResponseReceiver();
					
					// Record the time of the last refresh
					String lastRefresh = DateParser.getCurrentDateString();
					
				    ContentResolver cr = getContentResolver();
				    
				    ContentValues cv = new ContentValues();
				    cv.put("last_update", lastRefresh);

				    // The stored time makes refreshFeed skip non-forced updates for the next five
				    // minutes.
				    cr.update(YouTubeContract.Channels.CONTENT_URI, cv, "_id=?", new String[] { "" + channelId });					
				}
			}
		}
	};
	
	public class YouTubeStartReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {	
			String url = intent.getStringExtra("URL");

			// Only react to broadcasts for this feed
			if(url != null && url.equals(feedUrl)) {
				showRefreshIndicator();				
			}
		}
	};
	
	private void registerStartReceiver() {
		// The null check keeps onCreate followed by onResume from registering the receiver twice;
		// onPause unregisters it and resets the field.
		if(startReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app344417.intent.action.FEED_STARTING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, intentFilter);
		}
	}
	
	public final void refreshFeed(boolean force) {
		boolean updating = false;
		
		// Nothing happens while an earlier refresh is still awaited, or when the subclass supplies
		// no URL.
		if(responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
		    ContentResolver cr = getContentResolver();

		    // Insert the channel into the DB
		    ContentValues cv = new ContentValues();
		    cv.put("title", feedUrl);
		    cv.put("link", feedUrl);
		    // The URL serves as both title and link; the returned Uri is queried, and its trailing
		    // id becomes channelId.
		    Uri channelUri = cr.insert(YouTubeContract.Channels.CONTENT_URI, cv);
			
			// Get the last refresh time for the channel and start an update as needed
			String currentDate = DateParser.getCurrentDateString();

		    Cursor c = cr.query(
		    		channelUri,
		    		null,
		    		null,
		    		null,
		    		null);
			
			// If the query finds no row, updating stays false and channelId keeps its earlier
			// value.
			if(c != null) {
				if(c.moveToFirst()) {
					channelId = ContentUris.parseId(channelUri);
					
					if(force) {
						updating = true;
					} else {
						String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
						
						if(lastUpdate != null && !lastUpdate.equals("")) {
							Date lastUpdateDate = DateParser.parse(lastUpdate);
							
							if(lastUpdateDate != null) {
								Calendar calendar = Calendar.getInstance();
								Date currentDateDate;
								
								calendar.setTime(lastUpdateDate);
								calendar.add(Calendar.MINUTE, 5);
								lastUpdateDate = calendar.getTime();
								
								currentDateDate = DateParser.parse(currentDate);
								
								// Example: with last_update at 10:00, the cutoff is 10:05, so at
								// 10:03 no update is made and at 10:06 one starts; a date that
								// fails to parse also leads to an update.
								if((lastUpdateDate != null) && (currentDateDate != null) && (!lastUpdateDate.before(currentDateDate))) {
									updating = false;
								} else {
									updating = true;
								}
							} else {
								updating = true;
							}
						} else {
							updating = true;
						}
					}
				}
				
				c.close();
			}
		    
			if(!updating) {
				unregisterResponseReceiver();
			} else {
				// A forced refresh, which comes from the menu, skips onFeedUpdateStarted.
				if(!force) {
		            onFeedUpdateStarted();
				}
				
				// Register receiver to display results
				IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app344417.intent.action.FEED_PROCESSED");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				responseReceiver = new YouTubeResponseReceiver();
				registerReceiver(responseReceiver, intentFilter);		
				
				// Clear the last update date for the feed
				cv.clear();
				// Clearing last_update first means that an update interrupted before
				// FEED_PROCESSED arrives leaves the channel stale, so the next refreshFeed tries
				// again.
				cv.put("last_update", "");
				cr.update(YouTubeContract.Channels.CONTENT_URI, cv, "_id=?", new String[] { "" + channelId });					

				// Start the service to reload the feed
				Intent serviceIntent = new Intent(this, YouTubeService.class);
				serviceIntent.putExtra("URL", feedUrl);
				serviceIntent.putExtra("CHANNEL_ID", channelId);
				serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
		        startService(serviceIntent);
			}
		}
	}
	
	protected final void unregisterResponseReceiver() {
		if(responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	protected final void showRefreshIndicator() {
		// Without a menu item yet, the request is kept in refreshPending and replayed by
		// onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	protected final void hideRefreshIndicator() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
        // onRefreshComplete runs even when there is no menu item.
        onRefreshComplete();
 		refreshPending = false;
	}		
  
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Videos are filtered by channel_id and, when the YouTubeRefreshDates preferences hold a
        // date under the channel id, also by last_update at or after that date.
        String[] projection = {
        		"_id",
        		"title",
        		"video_id",
        		"description",
        		"pubdate",
        		"thumb"
        };

        String selection = "channel_id = ?";
        String selectionArgs[];
        String lastUpdate = null;
        // onCreate calls refreshFeed before initLoader, so channelId is already known here if the
        // channel row was found.
        String channelIdString = Long.toString(channelId);
        
        selectionArgs = new String[] { channelIdString};
    
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev137436.app344417.YouTubeRefreshDates",Context.MODE_PRIVATE);
        if(sharedPref != null) {
            lastUpdate = sharedPref.getString(channelIdString, null);
        }
    	
        if(lastUpdate != null) {
        	selection += " AND last_update >= ?";
        	selectionArgs = new String[] { channelIdString , lastUpdate};
        }

        return new CursorLoader(
        		this,
        		YouTubeContract.Videos.CONTENT_URI,
        		projection,
                selection,
                selectionArgs,
                null);
    }

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// Only loader 1, the one onCreate starts, is passed to the adapter; any other id is
		// ignored.
		switch(loader.getId()) {
		case 1:
			adapter.changeCursor(cursor);
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// Dropping the cursor keeps the adapter from using one that the loader is about to close.
		adapter.changeCursor(null);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receivers compare against this activity's own URL.
		feedUrl = getFeedUrl();
		
		if(feedIndex == -1) {
			feedIndex = ActivityUtils.getActivityIndex(this);
		}

		// Recycle views for the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the subclass returns a null adapter, the RecyclerView is left without one.
        adapter = createAdapter();
		if(adapter != null) {
			recyclerView.setAdapter(adapter);
		}
		
		registerStartReceiver();
		refreshFeed(false);
		
		// The loader starts only for a non-empty URL, the same condition under which refreshFeed
		// does any work.
		if(feedUrl != null && !feedUrl.equals("")) {
			getSupportLoaderManager().initLoader(1, null, this);
		}
		
		// Show banner ad
		AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		
		// get the menu item
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		if(refreshPending) {
			showRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
        case R.id.refresh:

	    	// The menu refresh ignores last_update but is still skipped while an update is in
	    	// progress.
	    	refreshFeed(true);
            break;
            
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both calls guard on null receivers, so the first resume after create does not start a
		// duplicate update.
		registerStartReceiver();
		refreshFeed(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		// hideRefreshIndicator also calls onRefreshComplete, so subclasses see a completion on
		// every pause, even with no finished refresh.
		hideRefreshIndicator();
		
		Intent serviceIntent = new Intent(this, YouTubeService.class);
        // Stopping YouTubeService abandons any update in progress; because that update cleared
        // last_update, the next resume starts it again.
        stopService(serviceIntent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
