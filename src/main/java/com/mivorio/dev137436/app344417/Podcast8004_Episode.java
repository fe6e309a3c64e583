/*
 * Shows one podcast episode from a cached playlist and drives its playback and offline caching.
 * onStart fetches the playlist, loads the track into the views, binds to the audio service and the
 * audio cache service, and registers three broadcast receivers; onStop saves the cache state,
 * unbinds and unregisters them. User actions from the play button, the context menu and the
 * options menu either call the bound services directly or, when a service is not bound, send it an
 * intent. Broadcasts about playback state, position, track changes, downloads and cache status are
 * matched against the shown track's URI or index and folded back into the seek bar, time labels,
 * status text and menu visibility. The playlist and trackIndex fields are the shared state the
 * other methods key on.
 */
package com.mivorio.dev137436.app344417;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The receivers, listeners and service connections are inner or anonymous classes, so they read
 * and write this activity's fields directly; the receivers are registered only between onStart and
 * onStop, and the connections are bound over the same span.
 */
public class Podcast8004_Episode extends MivorioActivity
{
    /**
     * Static, so shared by every instance; while true, the context menu may offer the two download
     * actions and onPrepareOptionsMenu may show the download menu items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper used by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Position of this activity in the activity class lists, found once in onCreate; it stays -1
     * if no entry matches, and is passed to ActivityUtils.getActivityTitle.
     */
    int activityIndex = -1;
    /**
     * The playlist shown here. It comes from Podcast8004_PlaylistManager's cached playlist, or is
     * replaced by the audio service's own instance when both describe the same playlist, so
     * current-index checks then read the service's live state.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist; -1 means none is loaded. It is changed by loadTrack
     * and by restoring the saved "Track" value, and getCurrentFilePath and the current-track
     * checks read it.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Decides how the play button starts a remote episode that is not downloaded: STREAM plays it
     * at once, any other mode asks the cache to download it first. It is read again from
     * preferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Main-thread handler used to restore the status text some time after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * toolbarColor holds the swatch background colour; toolbarTint colours the play and pause
     * icons and the text shown over that background, and keeps its initial value until a swatch
     * text colour or a theme colour is found.
     */
    private int toolbarColor, toolbarTint = 0xDfffffff;
    /**
     * True only after onServiceConnected obtained a live service, and cleared on disconnect or in
     * onStop.
     */
    private boolean audioBound;
    /**
     * Unlike audioBound, this is set as soon as the cache connection fires, even when the weak
     * reference holds no service.
     */
    private boolean cacheConnected;
    /**
     * The requested flags are set when bindService is called and cleared in onStop. They differ
     * from the bound flags while a bind is still pending, and onStop decides whether to unbind
     * from them rather than from the bound flags.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    /**
     * Options menu items kept from onCreateOptionsMenu; they stay null until the menu is created,
     * which is why the visibility updaters check them for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views cached lazily through findViewById. statusText and seekBar are cleared in onStop and
     * looked up again on their next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Visibility phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkOn;
    /**
     * updateButtons swaps the buttons area between these two listeners, so a tap on it pauses
     * while playing and starts playback otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reconciles this screen's playlist with the one held by the audio service once the bind
     * completes, then refreshes the seek bar, menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a weak reference. If it has been cleared, nothing below runs and
            // audioBound stays false, though onStop still unbinds because the bind was requested.
            audioService = (AudioService)((WeakLocalBinder)service).reference.get();
            if(audioService != null)
            {
                audioBound = true;
                updateSeekBar();

                // With a playlist of our own, it is handed to a service that is empty or idle, but
                // a different playlist that is preparing, playing or paused in the service is
                // never replaced.
                if(playlist != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null || currentPlaylist.size() == 0)
                    {
                        // Player type 2 marks the playlist as this episode player's, the same
                        // value sent as PLAYER_TYPE in every intent to the audio service from this
                        // screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else
                    {
                        if(playlist.isSamePlaylist(currentPlaylist))
                        {
                            // The service's instance of the same playlist is adopted so its
                            // current index and playback state are read live from then on.
                            playlist = currentPlaylist;
                        }
                        else
                        {
                            // Check if the service is doing anything
                            if(currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                    currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                    currentPlaylist.playbackState == AudioService.PlaybackState.Paused)
                            {
                                // Another playlist is active in the service - leave it alone
                            }
                            else
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The goto-current-track item depends on which playlist the service now holds.
                    supportInvalidateOptionsMenu();
                    // The blinking time display resumes if the service is paused on the very track
                    // shown here.
                    if(audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        AudioItem ai = playlist.getCurrentItem();
                        if(ai != null && ai.isSameTrack(audioService.getCurrentItem()))
                        {
                            blinkCurrentTime();
                        }
                    }
                }
                else
                {
                    // With no playlist of our own, the service's playlist is adopted only when the
                    // player type is 2 and the playlist was recorded for this class, either by
                    // full class name or by a name fragment; its current track is then shown.
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        // Check if the service is using this playlist
                        String thisClassName = Podcast8004_Episode.this.getClass().getName();
                        if(thisClassName.equals(currentPlaylist.className) || thisClassName.contains(currentPlaylist.classNameFragment))
                        {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheConnected is set even if the weak reference is empty, so the bind still counts
            // as done for onStop.
            audioCacheService = (AudioCacheService)((WeakLocalBinder)service).reference.get();
            cacheConnected = true;
            if(audioCacheService != null)
            {
                // The cache state file name must match the one saved in onStop and the one checked
                // by the LOADED broadcast. A cache the service already holds (as the list loaded
                // it) is kept, with its unsaved changes.
                audioCacheService.switchCache("Podcast8004_cache.dat");

                if(playlist != null)
                {
                    // Once a track is loaded, its cache status is shown. Its stored position is
                    // restored only when the service is not already on this track, because then
                    // updateSeekBar and the position broadcasts supply the live position.
                    AudioItem ai = playlist.getItem(trackIndex);
                    if(ai != null)
                    {
                        updateCacheStatus(ai.uri);

                        boolean isCurrentItem = false;
                        if(audioService != null)
                        {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            isCurrentItem = playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex;
                        }
                        if(!isCurrentItem)
                        {
                            restoreCachedProgress(ai.uri);
                        }
                    }
                    // The menu can be computed now that the cache state for the file is available.
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className)
        {
            cacheConnected = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, giving a blink while
     * paused; showCurrentTime stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if(currentTimeText != null)
            {
                if(blinkOn)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second for the position. It updates the bar only while the service
     * plays or is paused on this screen's track, and reposts itself only while playing, so a pause
     * or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if(seekBar != null)
            {
                if(audioService != null)
                {
                    if(audioService.isPlaying() || audioService.isPaused())
                    {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
                        if(isCurrentTrack)
                        {
                            int position = audioService.getPosition();
                            // A position of zero or less is shown as 0:00 instead of being
                            // formatted.
                            if(position > 0)
                            {
                                seekBar.setProgress(position);
                                setCurrentTimeText(FormatUtils.formatMillis(position));
                            }
                            else
                            {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        if(audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up on first use and after onStop cleared it; it may still return null if
     * the layout has no such view.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for path, or fallback when the service is unbound or
     * reports NONE. For example, an episode that was never cached gives NONE from the service, so
     * a fallback of PLAYING is returned.
     */
    private CacheItem.Type resolveCacheStatus(String path, CacheItem.Type fallback)
    {
        CacheItem.Type cacheStatus = CacheItem.Type.NONE;
        if(audioCacheService != null)
        {
            cacheStatus = audioCacheService.getType(path);
        }
        if(cacheStatus == CacheItem.Type.NONE)
        {
            cacheStatus = fallback;
        }
        return cacheStatus;
    }

    /**
     * A value of -1 means the swatch supplied no colour: with -1 as swatchColor the backgrounds
     * are left as they are, and with -1 as swatchTextColor the tint falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // The controls bar and the episode header take the same swatch colour.
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(swatchTextColor);
    }

    /**
     * With -1, the toolbar theme's primary colour becomes the tint, and a theme attribute that
     * resolves to 0 leaves the previous tint in place. The tint is then applied to both button
     * icons and to the five text labels.
     */
    private void applyToolbarTint(int swatchTextColor)
    {
        if(swatchTextColor == -1)
        {
            // Retrieve the default tint for the style if no custom colors are set
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(resId != 0)
            {
                toolbarTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeSet(this, resId));
            }
        }
        else
        {
            toolbarTint = swatchTextColor;
        }

        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            // SRC_IN recolours the icon's opaque pixels with the tint while keeping its shape.
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same names, so the lookups here do not fill the
        // cached field views.
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
        {
            currentTimeText.setTextColor(toolbarTint);
        }
        final TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
        {
            statusText.setTextColor(toolbarTint);
        }
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
        {
            totalTimeText.setTextColor(toolbarTint);
        }
        final TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
        {
            trackText.setTextColor(toolbarTint);
        }
        final TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
        {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * Starts the service, so it keeps running apart from this binding, then binds if not yet
     * bound. If it is already bound, onServiceConnected will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if(!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only when no item with the same id exists, so the repeated calls in
     * onCreateContextMenu never create duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
        MenuItem existingItem = menu.findItem(id);
        if(existingItem == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other status shows its label from
     * CacheItem.Type.getLabel.
     */
    private void setStatusText(CacheItem.Type cacheStatus)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            if(cacheStatus == CacheItem.Type.STOPPED ||
                    cacheStatus == CacheItem.Type.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless trackIndex is valid for playlist. Local and asset items play at once and
     * embedded items are skipped. Remote items need the bound cache service: they play at once
     * when downloaded, play as a stream when mode is STREAM, and are queued for download
     * otherwise. Each path stores the seek bar position under the item URI before playback or
     * download starts, so playback begins where the bar stands.
     */
    private void startPlayback(PlaybackMode mode)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The service receives this playlist before the PLAY intent, so TRACK_INDEX refers to
            // it, and auto-play is switched on.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem ai = playlist.getItem(trackIndex);
            if(ai != null)
            {
                if(ai.isAsset() || ai.isLocalFile())
                {
                    // Local items play directly
                    Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // SEEK_TO carries the seek bar's current progress, or 0 when the bar cannot be
                    // found.
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.SEEK_TO", seekPos);

                    if(audioCacheService != null)
                    {
                        audioCacheService.putInt(ai.uri, seekPos);
                    }
                    setStatusText(CacheItem.Type.PLAYING);
                    startAudioService(intent);
                }
                else if(!ai.isEmbedded())
                {
                    // Cache the file
                    if(ai.isRemote())
                    {
                        if(audioCacheService != null)
                        {
                            if(audioCacheService.isDownloaded(ai.uri))
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev137436.app344417.extra.SEEK_TO", seekPos);

                                audioCacheService.putInt(ai.uri, seekPos);
                                // A downloaded file is normally reported as PLAYING, but if the
                                // service is still streaming this same file the status says
                                // STREAMING instead.
                                if(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                {
                                    // Show the user that a stream needs to be buffered
                                    setStatusText(CacheItem.Type.STREAMING);
                                }
                                else
                                {
                                    setStatusText(CacheItem.Type.PLAYING);
                                }
                                startAudioService(intent);
                            }
                            else
                            {
                                if(mode == PlaybackMode.STREAM)
                                {
                                    // Stream in background and play
                                    Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
                                    int seekPos = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev137436.app344417.extra.SEEK_TO", seekPos);

                                    // The cache service is known to be non-null in this branch, so
                                    // putInt is called without a guard.
                                    audioCacheService.putInt(ai.uri, seekPos);

                                    if(audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                    {
                                        // It is playing from the cache
                                        setStatusText(CacheItem.Type.PLAYING);
                                    }
                                    else
                                    {
                                        // Show the user that a stream needs to be buffered
                                        setStatusText(CacheItem.Type.STREAMING);
                                    }
                                    startAudioService(intent);
                                }
                                else
                                {
                                    // Try download
                                    if(isDownloadable(ai.uri))
                                    {
                                        // Reached only when the file is not queued, downloading,
                                        // downloaded or playing; in those states the tap does
                                        // nothing.
                                        String path = ai.uri;
                                        if(path != null && path.length() > 0)
                                        {
                                            if(CacheSettings.isStorageReady())
                                            {
                                                audioCacheService.putInt(ai.uri, getSeekPosition());
                                                // The third argument is true here, as in the
                                                // download-and-play context action whose intent form
                                                // sets AUTOPLAY true; the DOWNLOADED handler starts
                                                // playback when the broadcast's AUTOPLAY extra is
                                                // true. A false return from download shows an error
                                                // toast.
                                                if(!audioCacheService.download(path, false, true))
                                                {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else
                                            {
                                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Every kind of remote playback needs the bound cache service.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding buttons area at
     * the matching click listener.
     */
    private void updateButtons(boolean playing)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if(playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound. Otherwise true for any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE, STREAMING, ERROR or CANCELLED all
     * allow a new download.
     */
    private boolean isDownloadable(String path)
    {
        boolean downloadable = false;
        if(audioCacheService != null)
        {
            CacheItem.Type cacheStatus = audioCacheService.getType(path);
            downloadable =
                    cacheStatus != CacheItem.Type.QUEUED &&
                            cacheStatus != CacheItem.Type.DOWNLOADING &&
                            cacheStatus != CacheItem.Type.DOWNLOADED &&
                            cacheStatus != CacheItem.Type.PLAYING;
        }
        return downloadable;
    }

    /**
     * Shows the playlist item at index: its title, its position in the list, a relative publish
     * date, description, cache status, stored position and duration, and the menu items; then it
     * restores the buttons, time display and status from the service's playback state. If the
     * playlist or item is missing, nothing changes, trackIndex included.
     */
    private void loadTrack(int index)
    {
        if(playlist != null)
        {
            final AudioItem ai = playlist.getItem(index);
            if(ai != null)
            {
                String title, desc;
                title = ai.title;
                desc = ai.description;

                String dateString = "";
                if(ai.pubDate != null && ai.pubDate.length() > 0)
                {
                    // A parsed date becomes a relative span counted in minutes or larger units
                    // with abbreviated units and month names; an unparseable date is shown as the
                    // raw pubDate text.
                    Date date = DateParser.parse(ai.pubDate);
                    Date currentDate = new Date();
                    if(date != null)
                    {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                currentDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateString = ai.pubDate;
                    }
                }

                // trackIndex is set before the helpers below because getCurrentFilePath,
                // restoreCachedProgress and the menu updaters read it.
                trackIndex = index;

                final TextView titleText = (TextView)findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText(title);
                }
                final TextView trackText = (TextView)findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null)
                {
                    // Shown one-based, so index 0 in a 12-item playlist is passed to x_of_y as 1
                    // and 12.
                    String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(trackText != null)
                    {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                final TextView dateText = (TextView)findViewById(R.id.date_text);
                if(dateString != null && dateString.length() > 0)
                {
                    if(dateText != null)
                    {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                final TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if(descriptionText != null)
                {
                    if(desc != null)
                    {
                        descriptionText.setText(desc);
                    }
                    else
                    {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistValue = (TextView)findViewById(R.id.artist_text);
                String detailsText = "";
                if(detailsText.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistValue != null)
                    {
                        artistValue.setText(detailsText);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistValue != null)
                    {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(ai.uri);
                restoreCachedProgress(ai.uri);

                // The bar's maximum is ai.duration times 1000, so a duration of 1800 gives
                // 1800000. A duration of zero or less leaves the maximum and total time as they
                // were.
                if(ai.duration > 0)
                {
                    setTotalTimeText(FormatUtils.formatDuration(ai.duration));
                    if(getSeekBar() != null)
                    {
                        seekBar.setMax(ai.duration * 1000);
                    }
                }
                updateGotoItem();
                updateDownloadMenuItems();

                // The buttons, time display and status are restored from the service's current
                // playback state only while the service is bound.
                if(audioService != null)
                {
                    updateButtons(audioService.isPlaying());

                    // Restore the UI state
                    final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if(playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        showCurrentTime();
                        // A NONE status from the cache falls back to PLAYING here and to STOPPED
                        // below, through resolveCacheStatus.
                        setStatusText(resolveCacheStatus(getCurrentFilePath(), CacheItem.Type.PLAYING));
                    }
                    else if(playbackState == AudioService.PlaybackState.Paused)
                    {
                        blinkCurrentTime();
                        setStatusText(CacheItem.Type.PAUSED);
                    }
                    else if(playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        showCurrentTime();
                        setStatusText(resolveCacheStatus(getCurrentFilePath(), CacheItem.Type.STOPPED));
                    }
                    else if(playbackState == AudioService.PlaybackState.Preparing)
                    {
                        showCurrentTime();
                        if(playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null && item.isRemote())
                            {
                                // The buffering message appears only for a remote item that the
                                // cache has not downloaded, or when the cache service is unbound.
                                if(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                                {
                                    // Show the user that a stream needs to be buffered
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityUtils.getActivityTitle(this, activityIndex)).append(")");
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whichever track
     * it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for QUEUED or DOWNLOADING; false while the cache service is unbound.
     */
    private boolean isDownloadPending(String path)
    {
        boolean downloadPending = false;
        if(audioCacheService != null)
        {
            CacheItem.Type cacheStatus = audioCacheService.getType(path);
            downloadPending = cacheStatus == CacheItem.Type.QUEUED || cacheStatus == CacheItem.Type.DOWNLOADING;
        }
        return downloadPending;
    }

    /**
     * Like isPlaylistActive, but it also requires the service's current track to be the one shown.
     */
    private boolean isCurrentTrackShown()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty path never matches, so the empty string that getCurrentFilePath returns with
     * no track loaded matches nothing.
     */
    private boolean isCurrentFile(String path)
    {
        return path != null && path.length() > 0 && path.equals(getCurrentFilePath());
    }

    /**
     * Pauses only when the service is on this screen's track; the cache records PAUSED for the
     * file before the PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        if(audioService != null && playlist != null)
        {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
            if(isCurrentTrack)
            {
                if(audioCacheService != null)
                {
                    audioCacheService.putType(getCurrentFilePath(), CacheItem.Type.PAUSED);
                }
                startService(new Intent("com.mivorio.dev137436.app344417.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private void setStatusMessage(String message)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Returns the seek bar's progress, or 0 if the bar cannot be found.
     */
    private int getSeekPosition()
    {
        int seekPos = 0;
        if(getSeekBar() != null)
        {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Leaves the status text as it is while the cache service is unbound.
     */
    private void updateCacheStatus(String path)
    {
        if(audioCacheService != null)
        {
            CacheItem.Type cacheStatus = audioCacheService.getType(path);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Returns "" when there is no playlist or no track is loaded.
     */
    private String getCurrentFilePath()
    {
        return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
    }

    /**
     * Moves the bar and time label to the position stored for path. A stored value of 0 or less
     * leaves them unchanged, so an episode with no stored position keeps whatever the bar already
     * showed.
     */
    private void restoreCachedProgress(String path)
    {
        if(audioCacheService != null)
        {
            int seekPos = audioCacheService.getInt(path);
            if(seekPos > 0)
            {
                if(getSeekBar() != null)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPos));
                }
            }
        }
    }

    /**
     * The item is visible when the service is bound, a track is shown, the playlists match and the
     * playlist's current track is a different one; for example, showing track 3 while track 5
     * plays makes it visible. The menu is invalidated only when the visibility actually changes,
     * so repeated calls cost nothing.
     */
    private void updateGotoItem()
    {
        if(gotoCurrentItem != null)
        {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean isVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            if(wasVisible != isVisible)
            {
                gotoCurrentItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Sets the download, cancel and delete visibility from the cache state of the shown file,
     * invalidating the options menu once and only if something changed. With no cache service or
     * no playlist, all three items are hidden.
     */
    private void updateDownloadMenuItems()
    {
        boolean invalidated = false;
        if(audioCacheService != null && playlist != null)
        {
            String filePath = getCurrentFilePath();

            boolean canDownload = false;
            AudioItem ai = playlist.getItem(trackIndex);
            if(ai != null)
            {
                // canDownload means a remote item the cache has not yet downloaded.
                canDownload = ai.isRemote() && !audioCacheService.isDownloaded(filePath);
            }

            if(downloadItem != null)
            {
                boolean vis = downloadItem.isVisible();
                boolean newVis = canDownload && isDownloadable(filePath);
                if(vis != newVis)
                {
                    downloadItem.setVisible(newVis);
                    invalidated = true;
                }
            }

            if(cancelDownloadItem != null)
            {
                boolean vis = cancelDownloadItem.isVisible();
                // Cancel is shown while the status is DOWNLOADING.
                boolean newVis = canDownload && audioCacheService.getType(filePath) == CacheItem.Type.DOWNLOADING;
                if(vis != newVis)
                {
                    cancelDownloadItem.setVisible(newVis);
                    invalidated = true;
                }
            }

            if(deleteItem != null)
            {
                boolean vis = deleteItem.isVisible();
                boolean newVis = ai != null && ai.isRemote() && audioCacheService.isDownloaded(filePath);
                if(vis != newVis)
                {
                    deleteItem.setVisible(newVis);
                    invalidated = true;
                }
            }
        }
        else
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidated = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidated = true;
            }

            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidated = true;
            }
        }
        if(invalidated)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(this.currentTimeText == null)
        {
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(this.currentTimeText != null)
        {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Zeroes the bar and time label; the position stored in the cache is not touched.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the bar up again. For this screen's track with a prepared player, it copies the
     * duration and position from the service and starts the once-a-second updater while playing;
     * otherwise it shows the position stored in the cache. It then installs the user-seek listener
     * and sets the buttons. Nothing happens while the service is unbound.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null)
        {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

            if(audioService.isPrepared() && isCurrentTrack)
            {
                // Here the maximum comes from the service's duration, replacing the one loadTrack
                // derived from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if(position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if(duration > 0)
                {
                    setTotalTimeText(FormatUtils.formatMillis(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // This track is not the service's prepared track, so the cache's stored position
                // is shown instead.
                AudioItem ai = playlist != null ? playlist.getItem(trackIndex) : null;
                if(audioCacheService != null && ai != null)
                {
                    int startPos = audioCacheService.getInt(ai.uri);
                    if(startPos > 0)
                    {
                        seekBar.setProgress(startPos);
                        setCurrentTimeText(FormatUtils.formatMillis(startPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only user drags act, and only while the service is bound. A drag seeks the
                // service only when it is on this track, but the position is stored in the cache
                // for the shown file either way, so dragging on another episode sets where that
                // episode will start.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser)
                    {
                        if(audioService != null)
                        {
                            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

                            if(isCurrentTrack)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(FormatUtils.formatMillis(progress));
                            if(audioCacheService != null)
                            {
                                audioCacheService.putInt(getCurrentFilePath(), progress);
                            }
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) { }

                public final void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // Pause shows only when the service plays this very track.
            updateButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Starts the blink timer; showCurrentTime stops it.
     */
    private void blinkCurrentTime()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the label visible, because the timer may stop in its hidden phase.
     * Nothing happens if the label has not been looked up yet.
     */
    private void showCurrentTime()
    {
        if(blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast8004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Parent classes come from the activity_000_classes array, the first list onCreate searches
     * for this activity's index.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context ids 11 to 19 that onCreateContextMenu adds. Without a bound cache
     * service, the download and delete actions fall back to intents for AudioCacheService, while
     * cancel does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Streams at once, whatever mode is set in preferences.
            case 14:
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // The third argument of download is true here and the intent fallback sets AUTOPLAY
            // true, so playback follows the download.
            case 11:
                // Cache music and play
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFilePath(), false, true);
                }
                else
                {
                    // Without a bound cache service, the same request goes by intent, with the
                    // shown file's URI as FROM_URI.
                    Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 12:
                // Cache music
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFilePath(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancels a queued or running download of the shown file; without the cache service
            // nothing happens.
            case 13:
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case 16:
                // Only pause if this track is the service's current track
                if(isCurrentTrackShown())
                {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop only if the assigned playlist is active
                if(isPlaylistActive())
                {
                    startService(new Intent("com.mivorio.dev137436.app344417.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case 18:
                // Seek to start only if the assigned playlist is active
                if(isPlaylistActive())
                {
                    // Rewinds the service and clears the stored position of the playlist's current
                    // item, which is the service's track; the bar is reset only if that track is
                    // the one shown.
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }

                    // Reset the UI
                    if(getSeekBar() != null && isCurrentTrackShown())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Plays with the mode from preferences, the same path the play button takes.
            case 15:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 19:
                // Clear downloaded music
                if(audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires up the buttons, looks up the activity index, restores the saved track index, loads ads
     * and applies the theme tint. The playlist and track are normally shown later, in onStart,
     * which also uses the restored index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast8004_activity_title);

        // Attach click listeners
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The context menu is registered on the play, pause and buttons views, so a long press
            // on any of them opens it.
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Searches activity_000_classes first and then hidden_activity_classes; the index is the
        // position within whichever list matches first.
        if(activityIndex == -1)
        {
            // Find this activity's index in the activity class lists
            int[] classArrayIds = {
                    R.array.activity_000_classes,
                    R.array.hidden_activity_classes
            };
            int i = 0;
            while(activityIndex == -1 && i < classArrayIds.length)
            {
                String[] classNames = getResources().getStringArray(classArrayIds[i]);
                String packagePrefix = getPackageName() + ".";
                String activityClassName = "com.mivorio.dev137436.app344417.Podcast8004";
                for(int j = 0; j < classNames.length; j++)
                {
                    // Entries are package-relative. For example, with package
                    // "com.mivorio.dev137436.app344417", the entry "Podcast8004" matches.
                    if(activityClassName.equals(packagePrefix + classNames[j]))
                    {
                        activityIndex = j;
                        break;
                    }
                }
                i += 1;
            }
        }

        if(savedInstanceState != null)
        {
            // The saved Track value, possibly -1, replaces the initial -1; onStart then loads it.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // Only when a playlist exists and no track was restored is the intent's TRACK_INDEX loaded
        // from the cached playlist.
        if(playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast8004_PlaylistManager.getCachedPlaylist();
                loadTrack(intentTrackIndex);
            }
        }
        // The ads go into the contentAdLayout view.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the theme's toolbar colour until a swatch arrives.
        applyToolbarTint(-1);
    }

    /**
     * The menu is built each time it opens, from the current cache and playback state. Items are
     * added only with a bound cache service and a playlist; otherwise only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu != null)
        {
            // Context menu title
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add the context menu items
            if(audioCacheService != null && playlist != null)
            {
                // Show menu items depending on the state of the item and whether it's actually playing
                AudioItem ai = playlist.getItem(trackIndex);
                // A remote file that is not downloaded gets the download, cancel, stream, pause
                // and stop items according to its state. Any other file gets play, pause and stop
                // according to the service's state.
                if(ai != null && ai.isRemote() && !audioCacheService.isDownloaded(getCurrentFilePath()))
                {
                    // See if it's already downloaded
                    if(downloadEnabled && isDownloadable(getCurrentFilePath()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(isDownloadPending(getCurrentFilePath()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    boolean showStreamOption = false;
                    if(audioCacheService != null)
                    {
                        CacheItem.Type cacheStatus = audioCacheService.getType(getCurrentFilePath());
                        // Streaming is offered only when the file is in none of the listed states,
                        // so for example NONE, QUEUED or CANCELLED allow it.
                        showStreamOption =
                                cacheStatus != CacheItem.Type.STREAMING &&
                                        cacheStatus != CacheItem.Type.DOWNLOADING &&
                                        cacheStatus != CacheItem.Type.DOWNLOADED &&
                                        cacheStatus != CacheItem.Type.PLAYING &&
                                        cacheStatus != CacheItem.Type.PAUSED;
                    }
                    if(showStreamOption)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentTrack = isCurrentTrackShown();

                    // isCurrentTrackShown is true only with a bound service, so audioService is
                    // non-null in these calls.
                    if(isCurrentTrack && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if(audioService != null)
                {
                    if(!isCurrentTrackShown() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackShown() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackShown() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // audioService == null
                    if(!isCurrentTrackShown() || !audioService.isPlaying())
                    {
                        // Reached with no service, so isCurrentTrackShown is false and the
                        // condition short-circuits before audioService is used; Play is always
                        // added here.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind to start if progress is greater than zero
                if(seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Offer delete if the file is cached
                if(audioCacheService.isDownloaded(getCurrentFilePath()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps the goto, download, cancel and delete items for the visibility updaters, and either
     * pins share as an always-shown action with its icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        MenuItem shareMenuItem;
        // showShareOption is never changed in this class, so share is pinned.
        if(showShareOption)
        {
            shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new episode: the playlist manager's cached playlist replaces the
     * current one if it exists, and a TRACK_INDEX of -1 leaves the shown track unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);

            Playlist cachedPlaylist = Podcast8004_PlaylistManager.getCachedPlaylist();
            if(cachedPlaylist != null)
            {
                playlist = cachedPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.share:
                // Builds "title (artist, album, date) uri", joining only the parts present; for
                // example title "Ep 5", artist "Host" and no album or date give "Ep 5 (Host) "
                // followed by the URI. A date that does not parse is left out. With no playlist,
                // the activity title is shared instead.
                String title = "";
                String podcastTitle = getTitle().toString();
                if(playlist != null)
                {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if(ai != null)
                    {
                        String trackSummary;
                        trackSummary = ai.title;
                        String artist, album;
                        artist = ai.artist;
                        album = ai.album;
                        String pubDate = ai.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if(hasArtist || hasAlbum || hasPubDate)
                        {
                            trackSummary += " (";
                            if(hasArtist)
                            {
                                trackSummary += artist;
                                if(hasAlbum)
                                {
                                    trackSummary += ", " + album;
                                }
                                if(hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                    {
                                        trackSummary += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum)
                            {
                                trackSummary += album;
                                if(hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                    {
                                        trackSummary += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasPubDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                {
                                    trackSummary += DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackSummary += ")";
                        }
                        title = trackSummary + " ";
                        title += ai.uri;
                    }
                }
                else
                {
                    title = podcastTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is wrapped in the listening_to string and sent as plain text
                // through ACTION_SEND.
                String listeningTo = getString(R.string.listening_to, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                return true;
            case R.id.stop:
                // Stop only if the assigned playlist is active
                if(isPlaylistActive())
                {
                    startService(new Intent("com.mivorio.dev137436.app344417.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // Seek to start only if the assigned playlist is active
                if(isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }

                    // Reset the UI
                    if(getSeekBar() != null && isCurrentTrackShown())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.download:
                // Cache music
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFilePath(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                // Clear downloaded music
                if(audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app344417.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            // Moves the screen to the playlist's current track, or shows a toast when there is no
            // current track (-1) or no playlist.
            case R.id.goto_current_track:
                if(this.playlist != null)
                {
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if(currentTrackIndex != -1)
                    {
                        loadTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // The play mode chosen there is read back in the next onStart.
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes item visibility each time the menu is prepared, for example after an
     * invalidation. Goto shows when the service holds this playlist and its current track is set
     * and differs from the shown one; the download items also require downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(this.gotoCurrentItem != null)
        {
            if(this.playlist != null && this.audioService != null)
            {
                boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                boolean visible =
                        playlistActive && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex;
                this.gotoCurrentItem.setVisible(visible);
            }
            else
            {
                this.gotoCurrentItem.setVisible(false);
            }
        }
        if(downloadEnabled && audioCacheService != null && playlist != null)
        {
            String filePath = getCurrentFilePath();
            boolean downloadable = false;
            AudioItem ai = playlist.getItem(trackIndex);
            if(ai != null)
            {
                if(ai.isRemote() && !audioCacheService.isDownloaded(filePath))
                {
                    downloadable = true;
                }
            }
            if(downloadItem != null)
            {
                downloadItem.setVisible(downloadable && isDownloadable(filePath));
            }
            if(cancelDownloadItem != null)
            {
                // Cancel is shown while the download is queued or running.
                cancelDownloadItem.setVisible(downloadable && isDownloadPending(filePath));
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(
                        ai != null && ai.isRemote() && audioCacheService.isDownloaded(filePath));
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores trackIndex, -1 included, under "Track" for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    /**
     * Fetches the playlist if there is none, loads the shown or requested track, reads the play
     * mode, binds both services unless a bind is pending, registers the three receivers and
     * refreshes the seek bar. The binds complete later in the connection callbacks, which refresh
     * the views again with live service state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if(playlist == null)
        {
            playlist = Podcast8004_PlaylistManager.getCachedPlaylist();
        }

        // An index kept from an earlier start, or restored in onCreate, takes precedence over the
        // intent's TRACK_INDEX.
        if(playlist != null)
        {
            if(trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(intentTrackIndex != -1)
                    {
                        loadTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Get the playback mode
        playbackMode = PodcastPreferences.getPlayMode(this);

        // The requested flags prevent a second bind while the first is still pending; onStop
        // clears them.
        if(!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app344417.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2 is the same value this screen writes into audioService.playerType.
            intent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheConnected && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev137436.app344417.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and unregistered in onStop; each
        // filter also carries CATEGORY_DEFAULT.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app344417.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if(downloadReceiver == null)
        {
            IntentFilter fileDownloaderFilter =
                    new IntentFilter("com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev137436.app344417.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev137436.app344417.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev137436.app344417.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null)
            {
                registerReceiver(downloadReceiver, fileDownloaderFilter);
            }
        }
        if(cacheReceiver == null)
        {
            IntentFilter audioCacheFilter =
                    new IntentFilter("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev137436.app344417.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, audioCacheFilter);
            }
        }

        // Refreshes with whatever is bound; this does nothing until the audio service connects,
        // and the connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Saves the cache state, ends both binds and all three receiver registrations, and drops the
     * cached views; the matching setup runs again in the next onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saved under the same file name that switchCache loads; without a bound cache service the
        // save is requested by intent.
        if(audioCacheService != null)
        {
            // Save the cache state
            audioCacheService.saveCache("Podcast8004_cache.dat");
        }
        else
        {
            Intent saveIntent = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev137436.app344417.extra.FILENAME", "Podcast8004_cache.dat");
            startService(saveIntent);
        }

        // The connection is unbound once bindService was called, even if it is still pending or its
        // service reference was gone. Calling unbindService for a connection that never bound fails.
        if(audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if(cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next lookups find the views again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Receives the audio service's broadcasts. A state change is applied only when it concerns
     * this screen's track, and a change about any other track or player type resets the controls
     * to a stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app344417.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                        (AudioItem)intent.getParcelableExtra("com.mivorio.dev137436.app344417.extra.CURRENT_ITEM");
                // The broadcast must come from player type 2, the playlist's current index must
                // equal the shown track, and the broadcast's item must be the same track as the
                // playlist's current item.
                if(playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameTrack(playlist.getCurrentItem()))
                {
                    // valueOf requires state to be the name of a PlaybackState constant; a null or
                    // unknown name throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updateButtons(playbackState == AudioService.PlaybackState.Playing);

                    if(playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateSeekBar();
                        showCurrentTime();
                        setStatusText(resolveCacheStatus(getCurrentFilePath(), CacheItem.Type.PLAYING));
                    }
                    else if(playbackState == AudioService.PlaybackState.Paused)
                    {
                        blinkCurrentTime();
                        setStatusText(CacheItem.Type.PAUSED);
                    }
                    else if(playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        showCurrentTime();
                        setStatusText(resolveCacheStatus(getCurrentFilePath(), CacheItem.Type.STOPPED));
                    }
                    else if(playbackState == AudioService.PlaybackState.Preparing)
                    {
                        showCurrentTime();
                        if(playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null && item.isRemote())
                            {
                                if(audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                                {
                                    // Show the user that a stream needs to be buffered
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Refresh the go-to-current-track item once the audio is playing
                    if(playbackState == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    // Another player or another track: the bar is zeroed, Play is shown and any
                    // blink stops.
                    resetProgress();
                    updateButtons(false);
                    showCurrentTime();
                }
            }
            else if("com.mivorio.dev137436.app344417.broadcast.POSITION_CHANGED".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILE");
                // Positions for other files are ignored; a matching position is shown and also
                // stored, so it is kept across visits.
                if(isCurrentFile(path))
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app344417.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(FormatUtils.formatMillis(seekPos));
                    }
                    if(audioCacheService != null)
                    {
                        audioCacheService.putInt(path, seekPos);
                    }
                }

            }
            else if("com.mivorio.dev137436.app344417.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for a now-playing text change
            }
            else if("com.mivorio.dev137436.app344417.broadcast.TRACK_CHANGED".equals(action))
            {
                int newIndex = intent.getIntExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while the service plays
                // this playlist; a repeat of the shown index is ignored.
                if(newIndex != trackIndex && isPlaylistActive())
                {
                    loadTrack(newIndex);
                }
            }
            else if("com.mivorio.dev137436.app344417.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the service is bound.
                if(audioService != null)
                {
                    setStatusText(CacheItem.Type.ERROR);
                }
            }
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    private final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(View view)
        {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives the cache service's broadcasts. Apart from LOADED, each one is ignored unless its
     * path equals the shown file's URI, so broadcasts about other episodes leave this screen
     * untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app344417.AudioCache.broadcast.LOADED".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILENAME");
                // Only a load of this screen's cache file refreshes the menu; loads of other cache
                // files are ignored.
                if(path != null && path.equals("Podcast8004_cache.dat"))
                {
                    updateDownloadMenuItems();
                }
            }
            else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app344417.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        // The download is complete or the file was already cached, so the progress
                        // bar is hidden.
                        if(downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();

                        // AUTOPLAY, false when absent, chooses between starting playback and only
                        // marking the file as downloaded.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app344417.extra.AUTOPLAY", false);
                        if(autoPlay)
                        {
                            // Unlike the play button path, this intent adds no SEEK_TO extra.
                            Intent playIntent = new Intent("com.mivorio.dev137436.app344417.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            setStatusText(CacheItem.Type.PLAYING);
                            if(audioCacheService != null && playlist != null)
                            {
                                // A position of -1 means the service is not on this track (or not
                                // bound). In that case only the status is recorded, and the stored
                                // progress is not overwritten.
                                int seekPos = isCurrentTrackShown() ? audioService.getPosition() : -1;
                                if(seekPos != -1)
                                {
                                    audioCacheService.putIntWithType(path, seekPos, CacheItem.Type.PLAYING);
                                }
                                else
                                {
                                    audioCacheService.putType(path, CacheItem.Type.PLAYING);
                                }
                            }

                            playIntent.putExtra("com.mivorio.dev137436.app344417.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app344417.extra.PLAYER_TYPE", 2);
                            if(audioService != null)
                            {
                                // The service receives the playlist that TRACK_INDEX refers to.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                            startAudioService(playIntent);
                        }
                        else
                        {
                            setStatusText(CacheItem.Type.DOWNLOADED);

                            if(audioCacheService != null && playlist != null)
                            {
                                // Same rule as above: the live position is stored only when the
                                // service is on the shown track.
                                int seekPos = isCurrentTrackShown() ? audioService.getPosition() : -1;
                                if(seekPos != -1)
                                {
                                    audioCacheService.putIntWithType(path, seekPos, CacheItem.Type.DOWNLOADED);
                                }
                                else
                                {
                                    audioCacheService.putType(path, CacheItem.Type.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deleted message is shown, then after 4500 ms a status is restored: PLAYING or
                // PAUSED from a bound service, otherwise the cache's status for the file; the menu
                // is refreshed at that point as well.
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if(handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                public final void run()
                                {
                                    if(audioService != null)
                                    {
                                        if(audioService.isPlaying())
                                        {
                                            setStatusText(CacheItem.Type.PLAYING);
                                        }
                                        else if(audioService.isPaused())
                                        {
                                            setStatusText(CacheItem.Type.PAUSED);
                                        }
                                        else
                                        {
                                            if(audioCacheService != null)
                                            {
                                                setStatusText(audioCacheService.getType(getCurrentFilePath()));
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if(audioCacheService != null)
                                        {
                                            setStatusText(audioCacheService.getType(getCurrentFilePath()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast8004_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        setStatusText(CacheItem.Type.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        // First see if we have an error message to display
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE");
                        // A non-empty message from the broadcast is shown through error_message;
                        // otherwise the generic ERROR label is used.
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.Type.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This broadcast carries the file under FILE, whereas the other cache broadcasts
                // handled here use FROM_URI.
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FILE");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        String statusName = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.STATUS");
                        if(statusName != null)
                        {
                            // valueOf requires statusName to be the name of a CacheItem.Type
                            // constant; an unknown name throws.
                            CacheItem.Type status = CacheItem.Type.valueOf(statusName);
                            setStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the file downloader's broadcasts for progress, cancellation and errors, matched
     * against the shown file's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        // With a total of 1000000 and 250000 so far, the message shows both sizes
                        // and the bar is a quarter full; once so far reaches the total, the bar is
                        // hidden. A total of 0 or less shows only the bytes so far and leaves the
                        // bar alone.
                        long sofar = intent.getLongExtra("com.mivorio.dev137436.app344417.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev137436.app344417.extra.TOTAL_BYTES", 0);
                        if(total > 0)
                        {
                            setStatusMessage(FormatUtils.formatBytesWithTotal(context, sofar, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // The byte counts pass through FormatUtils.toIntExact because
                            // ProgressBar takes int values.
                            int progress = FormatUtils.toIntExact(sofar);
                            int max = FormatUtils.toIntExact(total);
                            if(downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if(downloadProgress != null)
                            {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);

                                // Hide download progress if we have 100 percent
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(FormatUtils.formatBytes(context, sofar,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Download progress can change which of the download and cancel items
                        // apply.
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        setStatusText(CacheItem.Type.CANCELLED);
                        if(downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if("com.mivorio.dev137436.app344417.FileDownloader.broadcast.ERROR".equals(action))
            {
                String path = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.FROM_URI");
                if(path != null && path.length() > 0)
                {
                    if(path.equals(getCurrentFilePath()))
                    {
                        // First see if we have an error message to display
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheItem.Type.ERROR);
                        }
                        if(downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
