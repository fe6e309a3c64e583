/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. The playlist is held in one static field that the rest of the app reads
 * and writes. Each step also writes its status to shared preferences, so other components can
 * check progress through the static helpers without a connection to the service. Results go out as
 * default-category broadcasts: loaded, not loaded, expanded, saved, or an error that carries the
 * status name. Cancelling happens in onStartCommand on the main thread, which flags the running
 * loader or expander; the queued CANCEL intent itself does nothing.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84283_PlaylistManager extends IntentService
{
	// Intent actions handled by this service
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.CANCEL";
	
	/**
	 * The error broadcast always carries EXTRA_STATUS. It also carries a filename or playlist id
	 * when the failing step has one.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app344417.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app344417.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app344417.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app344417.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app344417.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app344417.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app344417.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app344417.PlaylistManager.extra.STATUS";

	/**
	 * Under PREFS_KEY_STATUS this preferences file stores a PlaylistStatus name(), which getStatus
	 * turns back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // The currently loaded static playlist
    private static Playlist currentPlaylist;

    // Current playlist operation (loading / expanding etc)
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Once CANCEL sets this flag, no code here clears it. Every later LOAD or EXPAND handled by
     * the same instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;

	public Radio84283_PlaylistManager()
	{
    	// The name passed to super becomes the name of the worker thread.
    	super(Radio84283_PlaylistManager.class.getSimpleName());
	}
	
	/*
	 * Returns the current static playlist, if any
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
	 * and leaves the outcome in status. A cancelled load sets no status here; the caller checks
	 * for cancellation.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist newPlaylist = null;

		// Loading - use a PlaylistLoader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The start time is taken before loading, so file age is measured from when the
				// request began rather than from when reading finished.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Didn't fail or get cancelled
					long fileAge = startTime - playlistLoader.lastModifiedMillis;
					// A maxAgeMillis of 0 or less turns off the age check. With the default of
					// 86,400,000 and a file last modified 7,200,000 ms before startTime, the file
					// is FRESH. A negative age, meaning a modification time later than startTime,
					// counts as STALE.
					if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))
					{
						// File is still fresh - read in
						newPlaylist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Loaded file is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					// Failed without an exception
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// No locally stored static list exists
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Error loading file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the in-memory field, so it works from any context. It
	 * returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null)
		{
			// The default value passed to getString is never used, because contains has already
			// confirmed the key exists.
			String statusName = preferences.contains(PREFS_KEY_STATUS) ? preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			if (statusName != null)
			{
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}

	/**
	 * A null playlist, or a null or empty filename, ends as ERROR_SAVING plus an error broadcast.
	 * Otherwise the status moves from SAVING to SAVED and a saved broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (((playlist == null) || (filename == null)) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Save via a PlaylistLoader wrapping the playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					// Saving reuses the playlistLoader field. That is why onDestroy leaves the
					// loader alone while the status is SAVING.
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Overall playlist manager status
		status = newStatus;

		// Update persistent status
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so setStatus must run before this call, or
	 * the broadcast reports the previous state.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	/*
	 * Returns true if the playlist manager is currently expanding the current playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read only the persisted status, so they report what the last setStatus call
		// wrote.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Returns true if the playlist manager is currently loading or expanding the current playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * Returns true if the playlist manager is currently saving or expanding the current playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running load is only cancelled when not saving
		if (status != PlaylistStatus.SAVING)
		{
			// Setting cancelReason marks the load as cancelled; loadPlaylist and onHandleIntent
			// then see it through isCancelled().
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || (playlistExpander.isRunning())))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
    {
    	// IntentService calls this on its single worker thread, one intent at a time, in the order
    	// they were started.
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action))
    		{
    			// Set immediately, as other parts of the app query the persisted status
    			setStatus(PlaylistStatus.LOADING);
                    		
    			// Load stuff
    			String fileName = intent.getStringExtra((EXTRA_FILENAME));
    			// The default maximum age is 1000*60*60*24 = 86,400,000 ms, which is one day.
    			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
    			if ((fileName == null) || ("".equals(fileName)))
    			{
					setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
    			else
    			{
    				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
    				
					// Cancellation is checked before the result. It covers the CANCEL flag, a
					// cancelled loader, and an expander left cancelled by an earlier EXPAND.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{	
						// Explicitly cancelled - broadcast cancelled error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (newPlaylist != null)
					{
						if (newPlaylist != null)
						{
							// Set new static playlist before firing broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio84283_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// File not found, not fresh or not readable
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist set, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			// Set immediately, as other parts of the app query the persisted status
    			setStatus(PlaylistStatus.EXPANDING);

    			Playlist newPlaylist = null;
    			String expandedPlaylistId = null;
    			
    			// The static playlist is copied into a local, so a setCurrentPlaylist call from
    			// elsewhere cannot swap it in the middle of an expansion.
    			Playlist playlistToExpand = currentPlaylist;
    			if (playlistToExpand != null)
				{
    				expandedPlaylistId = playlistToExpand.playlistId;
    				
    				// Expand
    				int filesResId = intent.getIntExtra((EXTRA_FILES_RES_ID), 0);
    				int titlesResId = intent.getIntExtra((EXTRA_TITLES_RES_ID), 0);
    				int descriptionsResId = intent.getIntExtra((EXTRA_DESCRIPTIONS_RES_ID), 0);
    				int trackTypesResId = intent.getIntExtra((EXTRA_TRACK_TYPES_RES_ID), 0);
    				String fileName = intent.getStringExtra((EXTRA_FILENAME));
					boolean saveAfterExpanding = false;
					// A null filename passes this check, because only the empty string is
					// excluded. In that case savePlaylist later reports ERROR_SAVING.
					if (!"".equals(fileName))
					{
						saveAfterExpanding = intent.getBooleanExtra((EXTRA_SAVE_AFTER_EXPANDING), false);
					}
					
					// Checking here lets a cancel that arrived before expansion began skip the
					// work and report CANCELLED_EXPANDING.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.baseUrl);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
    								
								// The source playlist's metadata is copied onto the expander
								// before expand runs.
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artworkUrl = playlistToExpand.artworkUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.countOverrides = playlistToExpand.countOverrides;

								Playlist expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								newPlaylist = expandedPlaylist;
							}
						}
					}
						
					// Check if we got cancelled or failed	
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (newPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							// Set expanded playlist as the static playlist before firing broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio84283_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
							sendBroadcast(broadcast);
						}

						// When saving follows, receivers get the expanded broadcast first and then
						// either the saved broadcast or an error. The final status becomes SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					}
				}
				else
				{
					// Can't expand, data missing
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			// Set immediately, as other parts of the app query the persisted status
    			setStatus(PlaylistStatus.SAVING);

    			String fileName = intent.getStringExtra((EXTRA_FILENAME));
    			// SAVE writes whatever playlist is currently static. A null playlist gives
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, fileName);
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// No operation
    		}
    	}
   }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. This is how
			// CANCEL can reach an operation that onHandleIntent is still running.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// stopSelf() with no start id stops the service whatever intents are still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
