/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand directly
 * and reading back the broadcasts they send. knownTracks registers three fake 1000 ms sources,
 * bind builds a service whose playlist uses the same URIs, send delivers one action and drains the
 * main looper, and last and state pick the newest matching broadcast. The main looper is paused,
 * so playback time only moves when a test advances it, as playToEnd does to fire a track's
 * completion.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Index 0 to 2 is appended to this URI, so the media info set in knownTracks and the items
     * built in bind name the same three sources.
     */
    private static final String TRACK = "http://localhost:8137/audio/track";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void knownTracks() {
        // Each source gets a 1000 ms duration; playToEnd and the soundboard position checks depend
        // on that length.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK + i), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Takes the instance back out of the WeakLocalBinder reference that onBind returns, so the
     * test drives the object a client would get. The player type 3 put on the bind intent is what
     * playsPausesSkipsAndStops later finds in the STATE_CHANGED broadcast.
     */
    private AudioService bind(Class<? extends AudioService> type) {
        AudioService created = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(AudioService.START, null, app, type).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        @SuppressWarnings("unchecked")
        AudioService service = ((WeakLocalBinder<AudioService>) created.onBind(intent)).reference.get();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new AudioItem(TRACK + i, "Track " + i, null, AudioItem.SourceType.REMOTE));
        }
        // The playlist must be set before any PLAY command, since the index given to send selects
        // from it.
        service.setPlaylist(new Playlist(items));
        return service;
    }

    /**
     * An index of -1 stands for none, as the play button sends. Idling afterwards runs the prepare
     * and completion callbacks and broadcasts posted to the main looper before the caller asserts.
     */
    private void send(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the last match over all broadcasts so far, so a repeated action yields its newest
     * intent; with no match it returns null and state() throws NullPointerException.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String state() {
        return last(AudioService.STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    private void playToEnd() {
        // 1100 ms is 100 ms past the registered 1000 ms duration, enough for one completion per
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesSkipsAndStops() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 1);
        assertEquals("Playing", state());
        assertEquals(3, last(AudioService.STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        AudioItem current = last(AudioService.STATE_CHANGED).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals(TRACK + 1, current.uri);
        assertEquals("Track 1", last(AudioService.NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", state());
        // The play button sends the list's current index (-1 when none): the paused track resumes
        send(service, service.getPlayAction(), -1);
        assertEquals("Playing", state());
        // Resume keeps index 1 rather than taking the -1 sent with it.
        assertEquals(1, service.currentTrackIndex);

        send(service, service.getNextAction(), -1);
        // Next moves from 1 to 2 and announces it by TRACK_CHANGED; previous then goes back to 1.
        assertEquals(2, last(AudioService.TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("Playing", state());
        send(service, service.getPreviousAction(), -1);
        assertEquals(1, service.currentTrackIndex);

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", state());
        assertTrue(service.isStopped());
    }

    @Test
    public void followsRepeatAndShuffleAtTrackEnd() {
        AudioService service = bind(AudioService.class);
        Playlist playlist = service.getPlaylist();

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service, AudioService.PLAY, 1);
        playToEnd();
        // ONE_TRACK replays index 1 at completion instead of advancing.
        assertEquals(1, service.currentTrackIndex);
        assertEquals("Playing", state());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service, AudioService.PLAY, 2);
        playToEnd();
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, service.currentTrackIndex);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playToEnd();
        assertNotEquals(0, service.currentTrackIndex);

        // Repeat off and no auto-play: the track's end stops
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playToEnd();
        assertEquals("Stopped", state());

        // Auto-play goes on to the next track, and stops after the last
        service.setAutoPlay(true);
        send(service, AudioService.PLAY, 1);
        playToEnd();
        // Auto-play moves from 1 to 2; at the next completion index 2 is the last and repeat is
        // OFF, so playback stops.
        assertEquals(2, service.currentTrackIndex);
        assertEquals("Playing", state());
        playToEnd();
        assertEquals("Stopped", state());
    }

    @Test
    public void focusLossPausesAndInterstitialPauseResumes() {
        AudioService service = bind(AudioService.class);
        send(service, AudioService.PLAY, 0);

        // The focus listener is called directly: a transient loss pauses, and the regain resumes
        // because that pause was not the user's.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", state());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing", state());

        send(service, AudioService.PAUSE_IF_PLAYING, -1);
        Intent paused = last(AudioService.STATE_CHANGED);
        assertEquals("Paused", paused.getStringExtra(AudioService.EXTRA_STATE));
        AudioItem item = paused.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        // A user pause is not undone by the focus coming back
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Paused", state());
        // Called without send, so the looper is not idled: the Playing broadcast must already be
        // out when onStartCommand returns.
        service.onStartCommand(new Intent(AudioService.PLAY_IF_PAUSED).putExtra(AudioService.EXTRA_AUDIO_ITEM, item), 0, 2);
        assertEquals("Playing", state());
    }

    @Test
    public void trackThatFailsToPrepareGivesError() {
        // Preparing track 1 throws, so PLAY 1 must broadcast an error built from its title and
        // leave the service stopped; PLAY 2 then shows a failed track does not block later ones.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK + 1), new IOException("unreadable"));
        AudioService service = bind(AudioService.class);
        send(service, AudioService.PLAY, 1);
        assertEquals("Cannot play Track 1", last(AudioService.ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Stopped", state());

        send(service, AudioService.PLAY, 2);
        assertEquals("Playing", state());
    }

    @Test
    public void downloadedTrackPlaysFromItsFile() throws IOException {
        File file = File.createTempFile("track0", ".mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only the temp file can be prepared, so playing index 0 succeeds only if the service uses
        // the path from the CACHE_DOWNLOADED broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK + 0), new IOException("offline"));
        AudioService service = bind(AudioService.class);
        app.sendBroadcast(new Intent(AudioService.CACHE_DOWNLOADED).putExtra(AudioService.EXTRA_FROM_URI, TRACK + 0)
                .putExtra(AudioService.EXTRA_TO_PATH, file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        send(service, AudioService.PLAY, 0);
        assertEquals("Playing", state());
        assertTrue(service.isPlayingFromCache());
    }

    @Test
    public void soundboardRestartsOnSecondPlay() {
        AudioService service = bind(SoundboardService.class);
        send(service, SoundboardService.PLAY, 0);
        // After 600 ms of playback the position must be at least 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.getPosition() >= 500);

        // A second PLAY of the playing index restarts it near 0 and keeps playing instead of
        // pausing.
        send(service, SoundboardService.PLAY, 0);
        assertTrue(service.getPosition() < 100);
        assertTrue(service.isPlaying());
    }
}
