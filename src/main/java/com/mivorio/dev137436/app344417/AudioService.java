/*
 * Runs playback as a service that is both started and bound. onStartCommand routes each action to
 * a method. playTrack releases the old player, looks for a downloaded file for a remote item and
 * opens a new PlayerWrapper. onPrepared then applies any pending seek and starts playing, and
 * onCompletion either advances or stops. playbackState is the shared record: setPlaybackState
 * copies it into the playlist and broadcasts it, and every broadcast is limited to this package.
 * Focus changes arrive through the FocusListener callbacks, which either lower the volume or
 * pause.
 */
package com.mivorio.dev137436.app344417;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one playback service of the audio screens. A screen binds it (action START), hands it its
 * Playlist and starts it with the play, pause, stop, previous and next actions; the service plays
 * the items through PlayerWrapper, follows the playlist's repeat and shuffle modes at a track's
 * end, holds audio focus while playing, shows a notification, and broadcasts its state. A remote
 * item that AudioCacheService has downloaded plays from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    /** Broadcast by name in STATE_CHANGED; the screens read it back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The focus held now; startPlayer uses it to choose between full volume and DUCK_VOLUME.
     */
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String PREFIX = "com.mivorio.dev137436.app344417.";
    /**
     * Intents reaching onStartCommand must use these exact strings; an unknown action is ignored.
     */
    static final String START = PREFIX + "audio.action.START";
    static final String PLAY = PREFIX + "audio.action.PLAY";
    static final String PAUSE = PREFIX + "audio.action.PAUSE";
    static final String STOP = PREFIX + "audio.action.STOP";
    static final String NEXT = PREFIX + "audio.action.NEXT";
    static final String PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * cacheReceiver listens only for these three actions, so they must equal the actions that the
     * cache sender broadcasts.
     */
    static final String CACHE_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    static final String CACHE_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String CACHE_DELETED = PREFIX + "AudioCache.broadcast.DELETED";

    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";

    /**
     * One fixed id, so each updateNotification replaces the shown notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";
    /**
     * The volume factor while focus is lost but ducking is allowed: one fifth of full volume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Starts as Stopped; change it through setPlaybackState so that the playlist's copy and
     * STATE_CHANGED follow.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerWrapper player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHandler audioFocusHelper;
    /** Who handed over the playlist: 2 podcast, 3 radio (getServiceType() until one does). */
    int playerType;
    /**
     * Stays -1 until the first playTrack; syncPlaylistIndex does nothing while it is -1.
     */
    int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    /** Remote addresses that AudioCacheService has a file of, and the file. */
    private final Map<String, String> cachedFiles = new HashMap<>();
    /**
     * True when the current remote item was opened from its downloaded file; isStreaming and
     * isPlayingFromCache read it.
     */
    private boolean playingFromCache;
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // DELETED drops the address whatever it is. The other two actions record a path only
            // when both extras are present.
            if (CACHE_DELETED.equals(intent.getAction())) {
                cachedFiles.remove(uri);
            } else if (uri != null && intent.getStringExtra(EXTRA_TO_PATH) != null) {
                cachedFiles.put(uri, intent.getStringExtra(EXTRA_TO_PATH));
            }
        }
    };
    private boolean autoPlay;
    /**
     * Set only when a pause came from losing focus, so onFocusGain resumes that pause but never
     * one the user asked for.
     */
    private boolean resumeOnFocusGain;
    /**
     * In ms. A seek is held here because it can only be applied to a prepared player, which
     * happens in onPrepared.
     */
    private int pendingSeek;
    /**
     * Bound to the main looper, so positionUpdater always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 1000 ms only while Playing, so the chain ends by itself once
            // playback pauses or stops.
            if (playbackState == PlaybackState.Playing && currentItem != null) {
                onTrackTime(currentItem.uri, getDuration());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHandler(this, this);
        // The class's own type, until a bind or play intent brings EXTRA_PLAYER_TYPE.
        playerType = getServiceType();
        IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
        filter.addAction(CACHE_ALREADY_IN_CACHE);
        filter.addAction(CACHE_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The RECEIVER_NOT_EXPORTED flag, available from API 33, keeps broadcasts from other apps
        // from reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent can set the player type before any play action does.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new WeakLocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY.equals(action)) {
                startPlayback(intent);
            } else if (PAUSE.equals(action)) {
                pausePlayback(true);
            } else if (STOP.equals(action)) {
                stopPlayback();
            } else if (NEXT.equals(action)) {
                skipTrack();
            } else if (PREVIOUS.equals(action)) {
                rewind();
            } else if (PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: a service the system kills is not restarted until a new start intent
        // arrives; the null check above still guards the intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // Pairs with the registration in onCreate; leaving it out would leak the receiver after
        // the service is destroyed.
        unregisterReceiver(cacheReceiver);
        super.onDestroy();
    }

    int getServiceType() {
        // Returns 2, which the playerType comment names podcast; EXTRA_PLAYER_TYPE can override
        // it.
        return 2;
    }

    int getOtherServiceType() {
        return 1;
    }

    /**
     * The action getters let callers build control intents without naming the constants.
     */
    public String getPlayAction() {
        return PLAY;
    }

    public String getPauseAction() {
        return PAUSE;
    }

    public String getStopAction() {
        return STOP;
    }

    public String getNextAction() {
        return NEXT;
    }

    public String getPreviousAction() {
        return PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that TRACK_INDEX of the next play action refers to. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list gets the service's current state at once, instead of waiting for the
            // next change.
            playlist.playbackState = playbackState;
        }
    }

    /**
     * With auto-play, a track that ends goes on to the next one even when repeat is off (a
     * podcast); without it, the service stops after the track unless the playlist repeats.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is kept on the playlist itself, so it is dropped when there is no playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    /** Playing (or about to play) an item over the network. */
    public boolean isStreaming() {
        // A remote item opened from its downloaded file is not streaming, and nothing counts as
        // streaming once Stopped.
        return currentItem != null && currentItem.isStreamed() && !playingFromCache && !isStopped();
    }

    /** Playing a remote item from the file that AudioCacheService downloaded. */
    public boolean isPlayingFromCache() {
        return playingFromCache && !isStopped();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasNowPlaying() {
        return currentItem != null && !isStopped();
    }

    /** The current item's title (its address when it has none), "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the address when the title is null or empty; for example, a title of ""
        // gives the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Without SEEK_TO support the request is dropped and no POSITION_CHANGED is sent.
        if (player != null && player.hasFeature(PlayerWrapper.Feature.SEEK_TO)) {
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist (-1: its current item, else the first), from SEEK_TO ms.
     * The item that is already playing or paused goes on from where it is.
     */
    void startPlayback(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // With nothing to play, ERROR goes out and the state is left as it was.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_error_nothing_to_play));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // An absent TRACK_INDEX gives -1, which is invalid. For example, with five items and the
        // playlist at 3 the index becomes 3; with no valid current index it becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        AudioItem item = playlist.getItem(index);
        // Asking for the item already loaded continues it rather than reopening it: Playing or
        // Paused resumes, Preparing is left to finish, and Stopped falls through to a fresh start.
        if (player != null && item.isSameTrack(currentItem)) {
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
                if (seek > 0) {
                    seekTo(seek);
                }
                // The state must read Playing when the posted positionUpdater runs, or its chain
                // ends at once.
                setPlaybackState(PlaybackState.Playing);
                startPlayer();
                return;
            }
            if (playbackState == PlaybackState.Preparing) {
                return;
            }
        }
        // Stored for onPrepared, because playTrack only opens the player and the seek must wait
        // for preparation.
        pendingSeek = seek;
        playTrack(index);
    }

    /** Plays the address in the intent's data on its own. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri != null) {
            List<AudioItem> items = new ArrayList<>();
            items.add(new AudioItem(uri, null, null,
                    uri.startsWith("/") ? AudioItem.SourceType.FILE : AudioItem.SourceType.REMOTE));
            // Replaces whatever playlist the screen had handed over.
            setPlaylist(new Playlist(items));
            playTrack(0);
        }
    }

    /** byUser: a pause asked for, which a regained focus does not undo. */
    void pausePlayback(boolean byUser) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            resumeOnFocusGain = !byUser;
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    /** Resumes when paused on the item of AUDIO_ITEM (or on any item when there is none). */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A null AUDIO_ITEM resumes whatever item is paused; otherwise the paused item must have
        // the same address.
        if (playbackState == PlaybackState.Paused && player != null && (item == null || item.isSameTrack(currentItem))) {
            setPlaybackState(PlaybackState.Playing);
            startPlayer();
        }
    }

    void stopPlayback() {
        // Teardown runs in order: the player and updater go first, then the Stopped broadcast, the
        // notification's removal and an empty now-playing text. stopSelf ends the started service,
        // but the service lives on while a screen is still bound.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        resumeOnFocusGain = false;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    /** The next item. */
    void skipTrack() {
        if (playlist != null && playlist.size() > 0) {
            // The index is repaired first, so advance counts from the item that is actually
            // playing.
            syncPlaylistIndex();
            playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** The previous item. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // The same repair is made before stepping back.
            syncPlaylistIndex();
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Asks for full focus when it isn't held. */
    void updateFocusState() {
        // Only a granted request changes audioFocus; after a refusal the earlier value stays, so a
        // ducked state keeps the lowered volume in startPlayer.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcast(STATE_CHANGED);
        // The state goes by name, and the current item is added only when there is one, so
        // receivers must allow it to be missing.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(intent);
    }

    /** Shows text in the ongoing notification, which keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; it is created once and found by CHANNEL_ID
        // afterwards.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A playlist that names its screen class opens that screen; otherwise the app's launch
        // intent is used, and with neither no tap action is set.
        if (playlist != null && playlist.className != null) {
            open = new Intent().setClassName(this, playlist.className);
        }
        if (open != null) {
            // FLAG_IMMUTABLE exists from API 23. With request code 0 and FLAG_UPDATE_CURRENT, one
            // PendingIntent is reused and its intent refreshed.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        // Calling startForeground again with the same id just updates the shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /** Starts (or resumes) the prepared player with the focus it can get. */
    void startPlayer() {
        updateFocusState();
        if (player != null) {
            // Under ducked focus the player starts at DUCK_VOLUME, so a start while ducked plays
            // at 0.2.
            player.setVolume(audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1f);
            player.start();
            // Removing before posting keeps a single updater chain, so repeated starts do not
            // double the once-a-second broadcasts.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The now-playing text goes out first; the seek is then applied and cleared, so the next
        // track starts at 0.
        onPlaybackPrepared();
        if (pendingSeek > 0) {
            seekTo(pendingSeek);
        }
        pendingSeek = 0;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the position updates while onPlaybackCompleted decides what comes next.
        handler.removeCallbacks(positionUpdater);
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    @Override
    public void onFocusGain() {
        audioFocus = AudioFocus.Focused;
        if (player != null) {
            // Restores full volume after any ducking, even while paused.
            player.setVolume(1f);
        }
        // Only a pause caused by focus loss is resumed; a pause the user asked for stays paused.
        if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
            resumeOnFocusGain = false;
            setPlaybackState(PlaybackState.Playing);
            startPlayer();
        }
    }

    /** A loss that allows ducking lowers the volume; any other pauses until the focus comes back. */
    @Override
    public void onFocusLoss(boolean canDuck) {
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        if (canDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            // Passing byUser false sets resumeOnFocusGain, so onFocusGain later resumes playback.
            pausePlayback(false);
        }
    }

    /** The track changes: TRACK_CHANGED with its index. */
    protected void onTrackChanged(String url) {
        Intent intent = broadcast(TRACK_CHANGED);
        // Receivers get the index, not the url argument.
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        sendBroadcast(intent);
    }

    /** Each second of playing: POSITION_CHANGED. */
    protected void onTrackTime(String url, long contentDuration) {
        // The position is read from the player; contentDuration does not go into the broadcast.
        broadcastPosition(getPosition());
    }

    protected void onPlaybackPrepared() {
        // Sent once the player is prepared, so screens learn the title only of an item that
        // opened.
        Intent intent = broadcast(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    protected void onPlaybackPaused() {
        // Passing false keeps the notification visible while the service leaves the foreground and
        // may be stopped by the system.
        stopForeground(false);
    }

    /**
     * At a track's end: ONE_TRACK plays it again; with auto-play or ALL_TRACKS the playlist's next
     * item (at random with SHUFFLE) follows; otherwise playback stops.
     */
    protected void onPlaybackCompleted() {
        // With repeat OFF and no auto-play, the service stops after one track.
        if (playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF)) {
            syncPlaylistIndex();
            // When advance reports no next item, playback stops below.
            if (playlist.advance(Playlist.AdvanceTrigger.TRACK_END)) {
                playTrack(playlist.getCurrentIndex());
                return;
            }
        }
        stopPlayback();
    }

    protected void onPlaybackStopped() {
        Intent intent = broadcast(NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
        sendBroadcast(intent);
    }

    /** Prepares the playlist's item at index; it plays once prepared (onPrepared). */
    private void playTrack(int index) {
        // The old player is released before anything else, so two players never play at once.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        playlist.setCurrentIndex(index);
        // Read back from the playlist rather than taken from index, so currentTrackIndex holds
        // whatever index the playlist kept.
        currentTrackIndex = playlist.getCurrentIndex();
        currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem == null) {
            // With no item at that index, nothing is opened and no broadcast is sent.
            return;
        }
        onTrackChanged(currentItem.uri);
        setPlaybackState(PlaybackState.Preparing);
        player = new PlayerWrapper(this);
        // Applies to remote items only. A path from a cache broadcast comes first; otherwise the
        // path AudioCacheMap would have downloaded to is tried.
        String cachedPath = currentItem.isRemote() ? cachedFiles.get(currentItem.uri) : null;
        if (cachedPath == null && currentItem.isRemote()) {
            // A file that AudioCacheService downloaded before this service was created
            cachedPath = new AudioCacheMap().getDownloadPath(currentItem.uri);
        }
        // The file must exist: a computed path with no file behind it means the address is played
        // over the network.
        playingFromCache = cachedPath != null && new File(cachedPath).isFile();
        try {
            // A null path tells PlayerWrapper to open the item itself.
            player.open(this, currentItem, playlist.audioFolder, playingFromCache ? cachedPath : null);
        } catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }

    /** The track can't be played: ERROR, and the service waits for the next action. */
    private void fail() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        setPlaybackState(PlaybackState.Stopped);
        // The message names the failed item through getNowPlayingText, which falls back to its
        // address.
        broadcastError(getString(R.string.audio_error_cannot_play, getNowPlayingText()));
    }

    /** A screen may have moved the playlist's index while the service played another item. */
    private void syncPlaylistIndex() {
        // Example: the service plays index 2 and a screen moved the playlist to 4. If index 2
        // still holds the same address, the playlist goes back to 2 and next plays 3. If index 2
        // now holds another track, the playlist's index is kept.
        if (currentTrackIndex != -1 && !playlist.isCurrent(currentTrackIndex)
                && AudioItem.isSameTrack(playlist.getItem(currentTrackIndex), currentItem)) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared, so isPrepared, getPosition and getDuration report no player, with -1 for
            // the times.
            player = null;
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast(POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        if (currentItem != null) {
            // EXTRA_FILE names the item that the position belongs to.
            intent.putExtra(EXTRA_FILE, currentItem.uri);
        }
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private Intent broadcast(String action) {
        // setPackage limits delivery to this app's receivers. Their filters must list
        // CATEGORY_DEFAULT, because every category of an intent has to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
