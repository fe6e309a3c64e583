/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending intents built from the service's own
 * action strings. The playlist comes either straight from resource arrays in onCreate or from a
 * playlist manager service that reports back through broadcasts, which PlaylistManagerReceiver
 * turns into the playlist field, pushes to the player service and redraws. onStart binds the
 * player and registers three receivers, and onStop undoes all of it, while AudioServiceReceiver
 * and a one-second runnable keep the title, time and play/pause buttons in step with the service.
 * Setting a track as a ringtone, notification or alarm sound passes a write-settings check and
 * then a storage permission request, with pendingPermissionType and pendingPermissionItem carrying
 * the choice across dialogs and results. Track info uses progress dialog 3 to start a lookup and
 * dialog 2 to show what showTrackInfo collected.
 */
package com.mivorio.dev137436.app344417;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * item-menu listener (refreshList passes this three times), and implements the playback and cache
 * callback interfaces.
 */
public class Radio84283 extends MivorioActivity implements
        View.OnClickListener,
        AudioCallbacks.PlaybackCallback,
        AudioCallbacks.CacheCallback,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the key
     * material.
     */
    private static MivorioActivity.ThemeHelper defaultDialogHelper = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private Radio84283.CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * trackInfoScrollY and the trackInfo strings below hold the contents of track info dialog 2.
     * onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can refill
     * the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is under way, set before dialog 3 is shown; it is parceled under
     * GettingTrackInfo so a recreated activity knows a lookup was pending, and cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or in onDestroy.
     */
    Cancellable trackInfoTask;
    /**
     * Uri whose stream info lookup last came back empty, checked by isNotKnownBad; volatile, so a
     * write made on any thread is seen by later reads on the UI thread.
     */
    volatile String lastBadUri;
    /**
     * True when the playlist is obtained through the playlist manager service rather than built
     * from resources; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList may start track 0, and each clears the
     * flag when it acts on it; onCreate resets it to false.
     */
    private boolean refreshOnResume;
    /**
     * Set while a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingConfig;

    // playlist
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be up; cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistDialogHolder playlistDialogHolder;

    // player UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from ActivityUtils.getActivityIndex; it is passed to
     * getActivityTitle to build share text.
     */
    int themeColor = -1;
    /**
     * The ringtone choice in flight (1, 2 or 3 as picked from the context menu) and its list
     * position; -1 in both means nothing is pending, and every path that ends a request resets
     * them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Replaced in onStart with the play mode read from PodcastPreferences.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One Toast is kept and reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;

    /**
     * Starting colours only; applyThemeColors overwrites primaryColor from the theme or the
     * toolbar swatch and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback, serviceBinding as soon as bindService is
     * called; onStart skips binding while either is true, and onStop unbinds if either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both adding its context menu item and acting on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink runnable: true means its next tick shows the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread's
     * looper.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation at creation, read from the default display in onCreate.
     */
    private int displayRotation = -1;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    public Radio84283() {
        super();
        // Each tick flips the time view between visible and invisible, so a paused player shows a
        // blinking time. Starting from blinkVisible false, the first tick hides the view and sets
        // the flag, the second shows it again.
        blinkTimer = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Reads the position from the service and shows it, using 0:00 when the service reports
        // -1. It reposts itself after 1000 ms only while the service is playing, so the loop ends
        // by itself once playback stops or pauses. The seek bar carries the repost when there is
        // one, otherwise the time view does.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(FormatUtils.formatMillis(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(FormatUtils.formatMillis(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service only weakly, so get() can return null; each use below
            // checks audioService first.
            audioService = (AudioService) ((WeakLocalBinder) service).reference.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be asked.
            updateProgressUi();
            // A paused player on this playlist starts the blinking time, as the Paused broadcast
            // would.
            if (audioService != null &&
                    isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from earlier. If it is non-empty and the
                // same list as ours, the service's instance is adopted so its current index and
                // state drive the UI; if it is empty or missing, ours is handed to the service. A
                // non-empty, different playlist is left alone.
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio84283.this.playlist.isSamePlaylist(playlist)) {
                        Radio84283.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.setPlaylist(playlist);
                    }
                } else {
                    audioService.setPlaylist(Radio84283.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A start request that was waiting for the connection is carried out now.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Asks the cache service to load the cache file named for this activity as soon as it
            // is connected.
            audioCacheService = (AudioCacheService) ((WeakLocalBinder) service).reference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Radio84283_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The playlist dialog holder is dropped together with the cache service.
            playlistDialogHolder = null;
        }
    };

    /**
     * Builds the share text for a track as its title followed by a bracketed list of album, artist
     * and year in that order, skipping empty parts and leaving out the brackets when all three are
     * empty. A streamed item adds a space and its uri. With an empty title the uri alone is used,
     * and with a null item an empty string; either way the result is wrapped in the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: title Song, album Live, no artist and year 1999 give Song (Live,
                    // 1999); title News with only artist Bob gives News (Bob).
                    String detailed = text + " (";
                    if (hasAlbum) {
                        detailed = detailed + album;
                        if (hasArtist)
                            detailed = detailed + ", " + artist;
                        if (hasYear)
                            detailed = detailed + ", " + year;
                    } else if (hasArtist) {
                        detailed = detailed + artist;
                        if (hasYear)
                            detailed = detailed + ", " + year;
                    } else if (hasYear) {
                        detailed = detailed + year;
                    }
                    text = detailed + ")";
                }
                if (item.isStreamed()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the choice first, because the rationale dialog, the system prompt and
     * onRequestPermissionsResult all read it back from the fields rather than from the arguments.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        // Without storage permission either a rationale dialog comes first or the system prompt is
        // shown directly; with it the ringtone is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The user accepted the rationale, so the system prompt is
                                    // shown and the pending values stay set for its result.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio84283.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        return;

                                    // Any refusal or cancel clears the pending request so a
                                    // later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                // The type doubles as the request code, as in the rationale path.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Menu type 3 becomes ringtone type 4, the value getRingtoneTypeName names as the
            // alarm sound; types 1 and 2 pass through unchanged. Any other type does nothing here.
            switch (type) {
                case 1: setRingtoneFromItem(position, 1); break;
                case 2: setRingtoneFromItem(position, 2); break;
                case 3: setRingtoneFromItem(position, 4); break;
            }
            // The request is complete, so nothing stays pending for a later result.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge in
     * the max-age extra; onCreate passes 86400000 ms (24 hours) or 0, onRestart 86400000. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.LOAD", null, this, Radio84283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", "Radio84283_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with a finished lookup: the task and pending item are cleared at once, and the rest
     * is posted to the handler so the dialog work happens on the main thread. The runnable
     * dismisses progress dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final PlaylistTrack info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // PlaylistTrack.empty() is compared by identity and stands for a lookup with
                    // no data, which keeps only the playlist title and an empty stream status
                    // text.
                    if (info != null && info != PlaylistTrack.empty()) {
                        // With a stream title, the dialog title becomes the playlist title, a
                        // blank line, then the stream title; otherwise only the playlist title.
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = (new StringBuilder()).append(item.title).append(lineSeparator).
                                    append(lineSeparator).append(info.getTitle()).
                                    toString();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream status text lists online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        trackInfoShoutcast = (new StringBuilder()).
                                append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).
                                append(lineSeparator).
                                append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners))).
                                append(lineSeparator).
                                append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).
                                append(lineSeparator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).
                                append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).
                                toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotKnownBad(item.uri);
                }
            });
        }
    }

    /** The lookup has ended: its task and item are let go. */
    void freeTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A new track's info opens scrolled to its top. */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The info dialog of this screen shows no track image, so there is nothing to prepare. */
    void prepareTrackImage() {
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name
     * under REPEAT_MODE in the AudioActivity preferences file; commit writes it synchronously. A
     * null or empty message shows no toast, which is how the options menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app344417.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The local playlist and the service's playlist can be separate objects, so the shuffle mode
     * is set on each one that exists before it is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = newMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app344417.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers a cancel such as the back key, where no button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, play otherwise. Each button is looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // true when the cached copy of the given track exists on disk
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns true only for a non-null uri that differs from the last one whose stream info lookup
     * came back empty.
     */
    private boolean isNotKnownBad(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadUri))
                return true;
        }
        return false;
    }

    /**
     * Always explains first, because WRITE_SETTINGS has no runtime prompt: the positive button
     * opens the system's manage-write-settings screen for this package with request code 50, and
     * onActivityResult picks up the pending values from there.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Any button other than the positive one clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse((new StringBuilder()).append("package:").
                                        append("com.mivorio.dev137436.app344417").
                                        toString()));
                                startActivityForResult(intent, 50);
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's idea of the current track. A
     * list equal in content to the service's needs no index work; a different list that
     * isSamePlaylist keeps the playing track's index; a list that is not the same playlist is not
     * handed over at all. When it is handed over and the service already had a list, the service's
     * playback state is copied onto it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri: an index of 4 whose row no longer matches, with the playing
                    // item found at 2 in the new list, moves the cursor to 2. With nothing playing
                    // the index becomes -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index outside the new list, such as -1, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the reused toast gets the new text and is
     * shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means resolve the primary colour from the toolbar_theme attribute, keeping the previous
     * value if the attribute resolves to 0; any other value is used as given. The secondary colour
     * starts equal to the primary and is refined from the same theme set. Play, pause and stop are
     * tinted with SRC_IN so only their shapes take the colour, and the title and time text take it
     * too.
     */
    private void applyThemeColors(int themeMaterialPrimary) {
        if (themeMaterialPrimary == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSet(this, theme));
        } else {
            primaryColor = themeMaterialPrimary;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeSet(this, theme), primaryColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, an item sits at the
     * position, it is not a live stream, and the device has telephony when the type is 1, the
     * ringtone. The first failure shows a long toast; if all pass, SetRingtoneService gets the
     * item, the playlist's audio folder and the type, and answers through the RINGTONE_SET or
     * ERROR broadcasts registered in onStart.
     */
    private void setRingtoneFromItem(int position, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED, so any other storage state ends up in
        // the last branch.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    boolean canSetType = true;
                    boolean canSetLive = true;
                    if (item.sourceType.isLiveStream())
                        canSetType = false;
                    if (!hasTelephony() && type == 1)
                        canSetLive = false;
                    if (!canSetType) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!canSetLive) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app344417.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app344417.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev137436.app344417.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist cursor, then reads the item from the adapter's playlist; nothing more
     * happens if there is no item or no service yet. recyclerView must already be set, which
     * onCreate does.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null)
            item = adapter.playlist.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries the index, and the same intent is used for binding when the
            // service is not bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateProgressUi, here or from the
            // connection callback, fetch and show the now-playing text, since it only sets the
            // title while this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding starts here when the service is not bound; onServiceConnected then
                // updates the UI.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * statusText mirrors what the title shows; it is saved in instance state and compared against
     * no_track by the Stopped and NOW_PLAYING_TEXT_CHANGED handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; anything else, including the menu type 3, throws
     * IllegalArgumentException, which is why callers map 3 to 4 before calling in.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case 1: typeName = getString(R.string.ringtone); break;
            case 2: typeName = getString(R.string.notification_sound); break;
            case 4: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service. A skeleton
     * playlist with the asset path, automatic sort, the current shuffle mode and repeat off is
     * published through the manager's static setter before the EXPAND intent is sent. The intent
     * names the four resource arrays and the JSON file and asks for a save afterwards; the answer
     * is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio84283_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Radio84283/radio_playlist_344417_137436_84283";
        expander.sortOrder = Playlist.SortOrder.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = getClass().getName();
        Radio84283_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84283_track_files);
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84283_track_titles);
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84283_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84283_track_types);
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", "Radio84283_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners, and
     * afterwards only swaps in the current playlist. It then scrolls to the row savePosition
     * stored under listIndex, or 0 when none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // A pending start plays track 0 only if the service is stopped, or paused on another
            // playlist; a player paused on this playlist is left alone. The flag is cleared either
            // way.
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                refreshOnResume = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the local playlist first, then from the service, and defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible (the layout manager returns
     * -1), plus the playlist's playback state name and current index, in the activity's private
     * preferences. Called from onPause and before a refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; false with no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the check is skipped and writing
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Only a telephony manager that reports PHONE_TYPE_NONE counts as no telephony; a missing
     * manager counts as having it. The answer hides the ringtone menu item and blocks type 1 in
     * setRingtoneFromItem.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager == null) {
            return true;
        }
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is stored
     * and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any stored request, so a menu created later does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a now-playing track it sets the
     * title only while the cached title view is null, shows the position or 0:00 for -1, and
     * starts the one-second progress loop if playing; without one it shows 0:00. The buttons
     * follow the playing state in both cases.
     */
    private void updateProgressUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasNowPlaying()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static setter and asks the manager service to
     * save it to the JSON file; the answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.SAVE", null, this,
                Radio84283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.FILENAME", "Radio84283_playlist.json");
        Radio84283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Each added item uses its group id for the action and its item id for the list position, and
     * onContextItemSelected decodes both. For position 5 with an item, every entry gets id 5 and
     * groups 6 (info), 1 to 3 (sounds, the ringtone only with telephony) and 4 (share). A missing
     * playlist or invalid position adds nothing.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Relays player broadcasts into the UI, ignoring each one unless the service holds this
     * playlist, which also rules them out while no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing already shows pause, keeps the time visible, and resets the seek
                    // bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets time and seek bar, shows play and stops the blink. The title
                    // is cleared unless it already reads no_track, so a no_track message survives.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing restarts the one-second position loop through updateProgressUi.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the last time shown and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default: break;
                }
                // Redrawing the list lets each row show the new state of its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.mivorio.dev137436.app344417.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION falls back to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app344417.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app344417.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                }
            }
            else if ("com.mivorio.dev137436.app344417.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while stopped is
                // dropped unless the title reads no_track: stopped with title Song, a new text
                // leaves an empty title.
                String text = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    boolean stopped = false;
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        stopped = true;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev137436.app344417.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app344417.broadcast.ERROR".equals(action)) {
                // The first test passes whenever the second does, so this branch runs only for
                // ERROR broadcasts; TRACK_CHANGED is registered but takes no branch.
                String text = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app344417.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app344417.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results and makes the loaded or expanded playlist current.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new list to the service is decided before the field is
                // replaced: true when a service is bound and has no playlist or holds the previous
                // one.
                boolean serviceHasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode of the outgoing playlist
                // carries over; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes its result through this static getter; a null result
                // leaves the screen unchanged.
                Playlist playlistCopy = Radio84283_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved again through the manager, while an expanded one is
                    // not, because the EXPAND request already asked for a save.
                    savePlaylist();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    // Resumes the blink for a paused player, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy loaded, the playlist is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistCopy = Radio84283_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.ERROR".equals(action)) {
                // As in AudioServiceReceiver, the condition reduces to the ERROR action;
                // PLAYLIST_SAVED takes no branch.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app344417.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the playlist and the player. It unmarks stale files unless
     * local files are kept and the file exists, restarts queued downloads when allowed, resets
     * PLAYING or STREAMING marks on tracks that are no longer current, and marks the current
     * track. activity must be set before execute. The fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads it without a null check.
         */
        Radio84283 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Downloaded marks survive only when storage is ready and the cached file exists
                // on disk.
                boolean keepLocalFiles = CacheSettings.isStorageReady();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // On another playlist the current item is the empty item, so no row counts as
                    // current and each cached PLAYING or STREAMING mark is reset to STOPPED.
                    boolean sameAsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameAsCurrent)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean samePath = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a track marked downloaded whose cached file is gone, or
                                // any downloaded track while storage is not ready, is unmarked.
                                if (cacheItem.downloaded && !(keepLocalFiles && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.Type type = cacheItem.type;
                                // With auto-download on, a QUEUED entry is downloaded without
                                // autoplay if it is downloadable and not live.
                                if (downloadQueued && type == CacheItem.Type.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((type == CacheItem.Type.PLAYING || type == CacheItem.Type.STREAMING) && (!sameAsCurrent || !samePath)) {
                                    activity.audioCacheService.putType(uri, CacheItem.Type.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused, whether or not it had a cache entry; a stopped
                            // current track keeps whatever mark it has.
                            if (sameAsCurrent && samePath) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putType(uri, CacheItem.Type.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putType(uri, CacheItem.Type.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putType(uri, CacheItem.Type.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded marks are reconciled.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepLocalFiles && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            // The flag reaches onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Decodes the action from the group id and the list position from the item id, both set by
        // onCreateItemMenu; an id of -1, or a group not listed, goes to the base class.
        boolean handled = true;
        AudioItem item = null;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // The sound groups first make sure settings can be written, then request storage
                // permission; menu type 3 reaches the service as type 4.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2: // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3: // alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String shareTitle = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                // Share text is built from the chosen row, with the activity title
                                // as the fallback when it is empty.
                                shareTitle = buildNowPlayingText(item);
                                if (shareTitle.length() == 0)
                                    shareTitle = getString(R.string.listening_to, ActivityUtils.getActivityTitle(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            item.sourceType.isLiveStream();
                            // The pending item is set before dialog 3 appears because
                            // onPrepareDialog reads it to start the lookup.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Download through the bound cache service when present, otherwise by starting it
                // with a DOWNLOAD intent whose AUTOPLAY is true; live streams and items that are
                // not downloadable are skipped.
                case 11: // download
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Queue works like download, but the intent path sets AUTOPLAY to false.
                case 12: // queue
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.sourceType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling works only through a bound cache service.
                case 13: // cancel
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the track at the position.
                case 14: // play
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the position is
                // playable; the intent itself carries no position.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                // Reset seeks the player to 0 when this playlist is active, and zeroes the stored
                // position for the row's uri whenever the cache service is bound; the list is
                // redrawn only if something was reset.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean draw = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            draw = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            draw = true;
                        }
                        if (draw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete removes the cached file through the bound service, or by starting the
                // service with a DELETE intent.
                case 19: // delete
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", item.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84283_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return defaultDialogHelper.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 returns from the write-settings screen. If writing is now allowed and a
        // choice is still pending, the flow moves on to the storage permission step; otherwise the
        // choice is dropped. The base class still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or 0 with no
            // playlist, with PLAYER_TYPE 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it is told to skip; otherwise only the
                // local cursor moves and the list redraws, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Advancing with the MANUAL trigger moves the local cursor the way a user skip
                    // would.
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from what
                // getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF and so moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Radio84283_activity_title);
        // The control bar is a ViewStub filled with the radio_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the ids from their own layout, which the findViewById
            // calls below rely on.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The RecyclerView is required: later code calls getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = ActivityUtils.getActivityIndex(this);
        boolean gettingTrackInfo;
        // A saved bundle restores the track info dialog state, title, spinner and expandability;
        // gettingTrackInfo is true when a lookup was pending or the dialog was up.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUri = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        refreshOnResume = false;
        // If the manager is not already loading or expanding, the playlist source is chosen now.
        // An expandable playlist is loaded through the manager with a max age of 86400000 ms (24
        // hours), or 0 when a track info dialog is being restored; otherwise the playlist is built
        // synchronously from the resource arrays and shown.
        if (!Radio84283_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio84283_track_types,
                    R.array.Radio84283_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same asset path, sort, shuffle and repeat settings as expandPlaylist,
                // but reads the resource arrays here and builds at once.
                expander.assetPath = "Radio84283/radio_playlist_344417_137436_84283";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio84283_track_files,
                        R.array.Radio84283_track_titles,
                        R.array.Radio84283_track_descriptions,
                        R.array.Radio84283_track_types);
                loaded.sortOrder = Playlist.SortOrder.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy the playlist is left to its broadcast. A fresh start still
            // works out expandability, a restore keeps the saved flag, and the spinner reappears
            // if an expansion is running.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio84283_track_types,
                        R.array.Radio84283_track_files);
            }
            if (Radio84283_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies its
        // own.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog to
            // fill and for onSaveInstanceState to read the scroll offset; OK or cancel ends
            // showingTrackInfo.
            case 2:
                LayoutInflater li = LayoutInflater.from(this);

                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            // Dialog 3 is the indeterminate wait while a lookup runs. Cancelling it stops the task
            // and removes the dialog, so it is built fresh next time; with no task running the
            // cancel does nothing more.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when sharing is enabled, removed
        // otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for an expandable playlist; keeping refreshMenuItem lets a
        // spinner request stored before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled, and the service and item references are dropped with
        // the activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String nowPlaying;
        String shareText = "";
        boolean isHandled = false;
        int id = item.getItemId();
        // Share prefers the service's now-playing text, skipped when empty or no_track, plus the
        // uri for a streamed track; without a now-playing item it describes the playlist's current
        // track; if that gives nothing, the activity title is shared.
        if (id == R.id.share) {
            if (audioService != null && audioService.hasNowPlaying()) {
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, nowPlaying);
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isStreamed()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += currentTrack.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, ActivityUtils.getActivityTitle(this, themeColor));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            isHandled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            isHandled = true;
        }
        else if (id == R.id.refresh) {
            // Refresh saves the scroll position before rebuilding, so refreshList can return to
            // it.
            savePosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave isHandled false, so the base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items act, and count as handled, only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Always answers with the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored each time the screen leaves the
        // foreground.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields each time it is shown. A missing title shows
        // track_has_no_title; each of the artist, album, year, stream status and description rows
        // is shown with its heading and divider only when its text is non-empty, and hidden
        // entirely otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored through a post so it runs after layout, when the
                        // content has a height to scroll in; the offset comes from instance state,
                        // or is 0 for a newly shown track.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackInfoItem when it is prepared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use the stream info task unless their uri is the last known bad
                // one, in which case the dialog is filled straight away with empty info.
                if (item.sourceType.isLiveStream()) {
                    if (isNotKnownBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        // A lookup that returns no data records the uri in lastBadUri, so the
                        // same station is not queried again until another uri fails.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio84283_ShoutcastInfoListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            item.uri
                        });
                    } else {
                        showTrackInfo(item, PlaylistTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // The tags fill the info dialog; the playlist gives its title and description.
                    MetadataListener listener = new Radio84283_MetadataListener(this, item);

                    // Bundled assets go to AssetMetadataTask through a file descriptor opened from
                    // the app's assets.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.audioFolder;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException e) {
                            // On failure the pending state is cleared before the fallback runnable
                            // for this item is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Radio84283_TrackInfoFallback(this, item));
                        }
                    }
                    else {
                        // Other items are read from their uri by MetadataTask.
                        MetadataTask remoteTask = new MetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else {
                // There is no item to look up, for example after a restore. The progress dialog is
                // dismissed, and the failure told, through a post so removal happens after
                // onPrepareDialog returns.
                if (handler != null)
                    handler.post(new Radio84283_TrackInfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtonePermission and map to ringtone types 1, 2
        // and 4. An empty result array, as when the prompt is interrupted, counts as a denial.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionItem, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionItem, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingPermissionItem, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending choice is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. After an expansion the list is expanded again;
        // after a save it is reloaded with a max age of 86400000 ms; other statuses leave it
        // alone.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Radio84283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here match the reads in onCreate. The pending lookup item is written only when
        // present, so its absence restores as null.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        // Binds the player with a START intent carrying PLAYER_TYPE 3 unless a binding is already
        // made or under way; the connection callback then syncs the playlists.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null; onStop unregisters and nulls
        // them, so each registration is matched by one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344417.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app344417.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows current progress at once in case the service is already connected.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved through the manager, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio84283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress; audioService itself is kept until
        // onDestroy, but the flags say it is no longer bound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next start looks them up again
        // and updateProgressUi rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // Spinner state does not survive a stop.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary swatch of -1 leaves the control bar background unchanged; the secondary swatch
        // becomes the tint for the controls, with -1 falling back to the theme inside
        // applyThemeColors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout through the no-argument hook.
        setContentView(R.layout.audio_main);
    }

}
