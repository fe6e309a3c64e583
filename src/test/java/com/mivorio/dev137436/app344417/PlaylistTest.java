/*
 * Covers Playlist expansion from playlist files, podcast feeds and assets, saving a playlist to
 * app storage and loading it back, the cancel handling of Podcast8004_PlaylistManager, and
 * SetRingtoneService copying an asset. expand() builds a PlaylistExpander whose fixed titles and
 * descriptions line up by position with the files and types it is given. The remote entries are
 * fetched from stubs.WebServer, which the first test starts.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String WEB = "http://localhost:8137/audio/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only as many titles and descriptions are used as files are passed. When expansion fails,
     * getPlaylist() returns null, which the last assertion of the first test relies on.
     */
    private static Playlist expand(String[] files, String[] types) {
        String[] titles = {"Pls", "M3u", "Feed", "Chime"};
        String[] descriptions = {"d1", "d2", "d3", "d4"};
        return new Playlist.PlaylistExpander("Radio84283/test", null).expand(files, titles, descriptions, types).getPlaylist();
    }

    @Test
    public void expandsPlaylistFilesAndPodcastFeeds() throws Exception {
        stubs.WebServer.start();
        // The m3u entry is expanded too, so both case forms of the playlist type are accepted.
        Playlist playlist = expand(new String[] {WEB + "stations.pls", WEB + "stations.m3u", WEB + "podcast.xml", "chime.wav"},
                new String[] {"playlist", "Playlist", "podcast", "asset"});

        // Six items: three stations from the two playlist files, two feed episodes and the asset.
        assertEquals(6, playlist.size());
        AudioItem one = playlist.getItem(0);
        assertEquals(WEB + "live/one", one.uri);
        assertEquals("Station One", one.title);
        assertTrue(one.sourceType.isLiveStream());
        // A station with no title of its own takes the title given for its playlist file.
        assertEquals("Pls", playlist.getItem(1).title);
        assertEquals(WEB + "live/two", playlist.getItem(1).uri);
        assertEquals("Station Three", playlist.getItem(2).title);
        assertEquals(WEB + "live/three", playlist.getItem(2).uri);

        AudioItem episode = playlist.getItem(3);
        assertEquals("Episode 2", episode.title);
        assertEquals("The second one", episode.description);
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", episode.pubDate);
        assertEquals(WEB + "ep2.mp3", episode.uri);
        assertEquals(3725, episode.duration);
        assertTrue(episode.isDownloadable());
        assertEquals(95, playlist.getItem(4).duration);
        assertEquals("Mivorio", playlist.author);
        assertEquals(WEB + "cover.png", playlist.artworkUrl);

        assertTrue(playlist.getItem(5).isAsset());
        // audioFolder is the first segment of the asset path passed to the expander.
        assertEquals("Radio84283", playlist.audioFolder);

        // A feed that can't be fetched fails the expansion
        assertNull(expand(new String[] {WEB + "missing.xml"}, new String[] {"podcast"}));
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.assetPath = "Podcast8004/test";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.detailActivityClassName = "com.mivorio.dev137436.app344417.Podcast8004_Episode";
        Playlist playlist = expander.expand(new String[] {"a.mp3", "http://x/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", "second"}, new String[] {"asset", "remote"}).getPlaylist();
        // Set by hand so the round trip also covers the date and duration fields.
        playlist.getItem(1).pubDate = "Mon, 01 Jan 2024";
        playlist.getItem(1).duration = 61;

        // Taken before saving so lastModifiedMillis can be bounded between this time and the later
        // check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        Playlist loaded = loader.createPlaylist(app);

        assertTrue(loaded.contentEquals(playlist));
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // classNameFragment is the first segment of the asset path, as audioFolder is in the first
        // test.
        assertEquals("Podcast8004", loaded.classNameFragment);
        assertTrue(loader.lastModifiedMillis >= before && loader.lastModifiedMillis <= System.currentTimeMillis());

        // Loading a missing file must throw FileNotFoundException; fail() catches a load that
        // returns normally.
        try {
            new Playlist.PlaylistLoader().load(app, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aCancelBeforeAQueuedExpandSaysCancelledOnce() {
        String m = "com.mivorio.dev137436.app344417.Podcast8004.PlaylistManager.";
        // A cached playlist is set first and cleared afterwards so it does not carry into other
        // tests.
        Podcast8004_PlaylistManager.setCachedPlaylist(expand(new String[] {"chime.wav"}, new String[] {"asset"}));
        Podcast8004_PlaylistManager manager = Robolectric.buildIntentService(Podcast8004_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before the expand is handled; the manager must
        // then send one ERROR broadcast and record CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(m + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(m + "action.EXPAND"));
        Podcast8004_PlaylistManager.setCachedPlaylist(null);

        int errors = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            errors += (m + "broadcast.ERROR").equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(1, errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast8004_PlaylistManager.readStatus(app));
    }

    @Test
    public void setsRingtoneFromAsset() throws Exception {
        AudioItem chime = new AudioItem("chime.wav", "Chime", null, AudioItem.SourceType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, chime)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio84283")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly so the copy runs on the test thread before the checks.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, last.getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Counting the bytes read back from the default ringtone checks that the whole asset was
        // copied: the test expects 444.
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            int size = 0;
            while (copy.read() != -1) {
                size++;
            }
            assertEquals(444, size);
        }
    }
}
