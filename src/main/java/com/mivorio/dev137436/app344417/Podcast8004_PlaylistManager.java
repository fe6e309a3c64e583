/*
 * IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time. It reports outcomes as broadcasts: loaded, not loaded, expanded, saved or error. Progress
 * is written to SharedPreferences so other components can query it through readStatus and the is*
 * helpers. The static cached playlist links the actions: LOAD fills it, EXPAND reads and replaces
 * it, and SAVE writes it out. EXPAND and SAVE therefore need an earlier LOAD or setCachedPlaylist.
 * CANCEL is handled on the main thread in onStartCommand, which is why the fields shared with the
 * worker are volatile.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app344417.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app344417.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast8004_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last setStatus value; onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance and can be read through getCachedPlaylist.
     */
    private static Playlist cachedPlaylist;
    
    /**
     * Only ever set to true, so LOAD and EXPAND intents this instance handles after a CANCEL
     * report cancellation.
     */
    private volatile boolean cancelled;
    
    public Podcast8004_PlaylistManager() {
        super("Podcast8004_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it rebuilds the enum from the
     * stored name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may end in a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the most recently loaded playlist.
     * 
     * @return A locally-cached playlist, or null.
     */
    static Playlist getCachedPlaylist() {
    	return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist playlist) {
    	cachedPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A loader still pending or running is flagged cancelled unless a save is in progress, so
    	// an interrupted save is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = PlaylistLoader.LoadCancelReason.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while another intent is still being handled. The CANCEL intent is queued
        // afterwards and does nothing.
        if (intent != null 
        		&& "com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	// Allow cancellation at any stage
            cancelled = true;
            
            if (loader != null) {
                loader.cancelReason = PlaylistLoader.LoadCancelReason.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, or 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Do the loading
                	Playlist playlist = loadPlaylist(filename, maxAge);

                    // Broadcast a response as long as we weren't cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null playlist leads to PLAYLIST_NOT_LOADED carrying the status
                        // loadPlaylist set, such as STALE or NOT_FOUND.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent response = new Intent();
                                response.setAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                response.addCategory(Intent.CATEGORY_DEFAULT);
                                // The cache is filled before the broadcast, so receivers can fetch
                                // the playlist with getCachedPlaylist.
                                cachedPlaylist = playlist;
                                response.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(response);
                                return;
                            }
                            return;
                        }
                        Intent notLoadedResponse = new Intent();
                        notLoadedResponse.setAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedResponse.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedResponse.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.STATUS", status.name());
                        notLoadedResponse.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedResponse);
                        return;
                    }
                    // This overrides whatever status loadPlaylist recorded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlistToExpand = cachedPlaylist;
            	if (playlistToExpand != null) {
            		String playlistId = playlistToExpand.playlistId;
                
	                // Callers must supply all four array ids; the default 0 is not a valid
	                // resource id, so getStringArray would throw.
	                int fileListResId = intent.getIntExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titleListResId = intent.getIntExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionListResId = intent.getIntExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int typeListResId = intent.getIntExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String saveAs = intent.getStringExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME");
	                // Example: a null saveAs passes the empty check, so with the flag set
	                // savePlaylist runs and reports ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                
	                Playlist expanded = null;
	                
	                // Checked before any work, so a CANCEL that arrives first stops the expand
	                // without building anything.
	                if (cancelled) {
	                	// If a cancellation has been requested, we want to exit before beginning
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                } else if (playlistToExpand != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                        // Stored in the field so onStartCommand or onDestroy can cancel it
	                        // while expand runs.
	                        expander = new PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.baseUrl);
	                        if (expander != null) {
	                            String[] fileNames = resources.getStringArray(fileListResId);
	                            String[] titles = resources.getStringArray(titleListResId);
	                            String[] descriptions = resources.getStringArray(descriptionListResId);
	                            String[] typeNames = resources.getStringArray(typeListResId);
	                            
	                            expander.description = playlistToExpand.description;
	                            expander.artworkUrl = playlistToExpand.artworkUrl;
	                            expander.author = playlistToExpand.author;
	                            expander.countOverrides = playlistToExpand.countOverrides;                            
	                            
	                            expanded = expander.expand(fileNames, titles, descriptions, typeNames).getPlaylist();
	                        }
	                    }
	                }
	                
	                // Cancellation is checked first, so a cancelled expand reports an error even
	                // if a playlist came back.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (expanded != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    if (expanded != null) {
	                        Intent response = new Intent();
	                        response.setAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        response.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the cache before the broadcast.
	                        cachedPlaylist = expanded;
	                        response.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
	                        sendBroadcast(response);
	                    }
	                    // The save runs after the EXPANDED broadcast and sends its own SAVED or
	                    // ERROR broadcast.
	                    if (saveAfterExpanding) {
	                        savePlaylist(expanded, saveAs);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
            		// With nothing cached, the error broadcast carries neither a filename nor a
            		// playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; a null cache or filename ends in ERROR_SAVING.
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.action.CANCEL".equals(action)) {
            	// A cancellation has been requested. Actual servicing of the request is handled in 
            	// onStartCommand(Intent,int,int), which is called before onHandleIntent(Intent), so 
            	// there's nothing to do here.
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent response = new Intent();
        response.setAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            response.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            response.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(response);
    }

    /**
     * Returns the created playlist only when the load succeeds and the file is fresh; every other
     * outcome returns null with a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so age is measured from the start of the load.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		// A cancelled load that throws nothing leaves the status at LOADING and returns null;
        		// onHandleIntent then reports it as CANCELLED_LOADING. A failed one reports
        		// ERROR_LOADING, as a thrown IOException does.
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long age = now - loader.lastModifiedMillis;
        			// Example: a maxAge of 86,400,000 with a file 7,200,000 ms old gives FRESH and
        			// a playlist; a file 30 hours old gives STALE and null. A maxAge of 0 or less
        			// skips the check; a negative age counts as stale.
        			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
        				playlist = loader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so it must be caught first
        		// to report NOT_FOUND.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }
    
    /**
     * Replaces the loader field with one built from the playlist; the SAVING status keeps
     * onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent response = new Intent();
                response.setAction("com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.broadcast.PLAYLIST_SAVED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(response);
                return;
            } catch (IOException e) {
            	// An IOException falls through to ERROR_SAVING and an error broadcast.
            	e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
