/*
 * Runs the podcast list (Podcast8004), the episode screen, the preferences screen and the download
 * flow end to end under Robolectric, with stubs.WebServer serving the remote files. Each test
 * performs a UI step such as a click, a menu item or a lifecycle move and then calls
 * services.run(), so the services act on what that step started before anything is asserted. Rows
 * are read through rowView, which lays the RecyclerView out so its children exist, and broadcast
 * counts come from sent. The default ProxySelector that one test changes is set back in a finally
 * block.
 */
package com.mivorio.dev137436.app344417;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast screens as the app joins them, with their services run by AppServices. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Package prefix of the class names in the broadcast actions checked below.
     */
    private static final String P = "com.mivorio.dev137436.app344417.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh instance for each test; downloadOnlyModeDownloadsBeforePlaying replaces it midway so
     * playback starts again on new services.
     */
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        stubs.WebServer.start();
        services = new AppServices();
    }

    /**
     * Runs the services right after setup so the playlist is loaded or expanded before the caller
     * reads rows.
     */
    private Podcast8004 openList() {
        ActivityController<Podcast8004> controller = Robolectric.buildActivity(Podcast8004.class).setup();
        services.run();
        return controller.get();
    }

    /**
     * Counts every broadcast with this action sent so far, so a second expansion or load would
     * raise it.
     */
    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Taps the list's row and opens the screen that the tap starts. */
    private Podcast8004_Episode openEpisode(Podcast8004 list, int row) {
        // Robolectric only records the started intent, so the episode screen is built from that
        // recorded intent and its services are then run.
        rowView(list, row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast8004_Episode episode = Robolectric.buildActivity(Podcast8004_Episode.class, intent).setup().get();
        services.run();
        return episode;
    }

    private static View rowView(Podcast8004 list, int row) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Without a measure and layout pass the layout manager has no child views and
        // findViewByPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(row);
    }

    private static String rowText(Podcast8004 list, int row, int id) {
        return ((TextView) rowView(list, row).findViewById(id)).getText().toString();
    }

    private static String text(Podcast8004_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedsEpisodesThenTheFreshSavedList() {
        Podcast8004 list = openList();
        // Two episodes come from the feed; expanding them also saves Podcast8004_playlist.json and
        // sends one PLAYLIST_EXPANDED.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Welcome", rowText(list, 0, R.id.episode_title));
        assertEquals("Not downloaded", rowText(list, 1, R.id.episode_status));
        assertTrue(app.getFileStreamPath("Podcast8004_playlist.json").isFile());
        assertEquals(1, sent(P + "Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));

        // The second open reads the saved file: one PLAYLIST_LOADED is added and PLAYLIST_EXPANDED
        // stays at one, so the feed was not expanded again.
        Podcast8004 again = openList();
        assertEquals("Behind the scenes", rowText(again, 1, R.id.episode_title));
        assertEquals(1, sent(P + "Podcast8004.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(1, sent(P + "Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void opensAnEpisodeAndStreamsIt() {
        Podcast8004_Episode episode = openEpisode(openList(), 1);
        assertEquals("Behind the scenes", text(episode, R.id.title_text));
        // Row 1 is the second of two episodes.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("How the app is made.", text(episode, R.id.description_text));

        // Play on the episode screen streams through the audio service at the opened row's index,
        // and the pause button then replaces play.
        episode.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(services.audio.isPlaying());
        assertTrue(services.audio.isStreaming());
        assertEquals(1, services.audio.currentTrackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
    }

    @Test
    public void afterAReturnTheListAndTheEpisodeFollowThePlayingEpisodeWhoseStripPauses() {
        ActivityController<Podcast8004> controller = Robolectric.buildActivity(Podcast8004.class).setup();
        services.run();
        Podcast8004 list = controller.get();
        // The list's own play strip shows only one of play and pause at a time, as the visibility
        // checks after each click show.
        list.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(services.audio.isPlaying());
        assertEquals(View.GONE, list.findViewById(R.id.play).getVisibility());
        list.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.audio.isPaused());
        assertEquals(View.GONE, list.findViewById(R.id.pause).getVisibility());

        // Repeat is toggled on the list before leaving; after the reload it must still be
        // ONE_TRACK.
        list.findViewById(R.id.indicator_repeat).performClick();

        // list, episode (play), back (a reload that keeps the repeat mode), the same episode again
        Podcast8004_Episode episode = openEpisode(list, 1);
        // The list is paused and stopped as it would be behind the episode screen; restart and
        // resume below model returning to it.
        controller.pause().stop();
        episode.findViewById(R.id.play).performClick();
        services.run();
        episode.finish();
        controller.restart().resume();
        services.run();
        // After the return the playing episode's row is activated, the go-to-current-track item
        // shows, and the strip shows pause.
        assertTrue(rowView(list, 1).isActivated());
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertEquals(View.VISIBLE, list.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, services.audio.getPlaylist().repeatMode);
        // The same episode opened again must show pause, as it is the one playing.
        episode = openEpisode(list, 1);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.audio.isPaused());
    }

    @Test
    public void downloadOnlyModeDownloadsBeforePlaying() {
        // The play mode is stored before the episode opens, so its play button reads DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast8004_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        // peekNextStartedService only looks at the queued start, so nothing plays until
        // services.run() has downloaded the file.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        assertFalse(services.audio.isPlaying());

        services.run();
        assertTrue(services.audio.isPlayingFromCache());
        assertTrue(services.cache.isDownloaded("http://localhost:8137/audio/episode1.wav"));

        // Stopped, the services end; new ones play the downloaded file again
        shadowOf(episode).clickMenuItem(R.id.stop);
        services.run();
        // New services after the stop, with the mode back to STREAM; the file downloaded earlier
        // must still be used.
        services = new AppServices();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "STREAM").commit();
        episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(services.audio.isPlayingFromCache());
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private static void choose(Podcast8004 list, int row, String entry) {
        rowView(list, row).performLongClick();
        // The context menu is an AlertDialog list whose items are matched by their text; a missing
        // entry fails the test.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    @Test
    public void downloadAndDeleteFromTheMenusUpdateTheRowAndTheEpisode() {
        Podcast8004 list = openList();
        // Downloading through the context menu updates the row's status once the services have
        // run.
        choose(list, 0, "Download");
        services.run();
        assertEquals("Downloaded", rowText(list, 0, R.id.episode_status));

        Podcast8004_Episode episode = openEpisode(list, 0);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // A downloaded episode offers delete and hides download.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        services.run();
        assertEquals("Deleted", text(episode, R.id.status_text));
        // After delete the episode screen says Deleted while the row's status becomes empty, and
        // download is offered again.
        assertEquals("", rowText(list, 0, R.id.episode_status));
        assertFalse(services.cache.isDownloaded("http://localhost:8137/audio/episode1.wav"));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void aTrackInfoLookupPendingOverARotationIsMadeAgainBeforeTheListLoads() throws Exception {
        // A saved playlist with a single asset item is what the list loads, so no feed is fetched.
        Playlist own = new Playlist(Collections.singletonList(new AudioItem("chime.wav", "Chime", null, AudioItem.SourceType.ASSET)));
        own.playlistId = "Podcast8004/own";
        own.audioFolder = "Radio84283";
        new Playlist.PlaylistLoader(own).save(app, "Podcast8004_playlist.json");
        ActivityController<Podcast8004> controller = Robolectric.buildActivity(Podcast8004.class).setup();
        services.run();
        // The no-op executor keeps the lookup's AsyncTask from ever running, so it is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(controller.get(), 0, "Track info");

        controller.recreate();
        // Android restores the progress dialog of the pending lookup; Robolectric keeps no
        // managed dialogs, so it is shown here, before the list has loaded
        controller.get().showDialog(3);
        services.run();
        // The lookup made again after the recreate must end with the track info for the asset's
        // title.
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Chime", controller.get().trackInfoTitle);
    }

    @Test
    public void theEpisodeScreenKeepsToItsEpisodeWhileAnotherPlaylistPlays() {
        ActivityController<Podcast8004> controller = Robolectric.buildActivity(Podcast8004.class).setup();
        services.run();
        Podcast8004 list = controller.get();
        // Opened with no episode to show: the cache service connects and the menus are built
        Robolectric.buildActivity(Podcast8004_Episode.class, new Intent(app, Podcast8004_Episode.class)).setup();
        services.run();

        Podcast8004_Episode episode = openEpisode(list, 0);
        String uri = "http://localhost:8137/audio/episode1.wav";
        // The int stored under the episode URI must still be 5000 after the download below.
        services.cache.putInt(uri, 5000);
        Playlist other = new Playlist(Arrays.asList(new AudioItem("http://localhost:8137/one.mp3", "One", null, AudioItem.SourceType.REMOTE),
                new AudioItem("http://localhost:8137/two.mp3", "Two", null, AudioItem.SourceType.REMOTE)));
        other.playlistId = "other";
        // Another playlist is set and its second track played, so the services now play something
        // other than the open episode.
        services.audio.setPlaylist(other);
        app.startService(new Intent(AudioService.PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        services.run();
        assertTrue(services.audio.isPlaying());
        // The episode screen still shows its own episode.
        assertEquals("Welcome", text(episode, R.id.title_text));

        shadowOf(episode).clickMenuItem(R.id.download);
        services.run();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // Downloading from the episode screen keeps the stored int and swaps the menus as for any
        // downloaded episode.
        assertEquals(5000, services.cache.getInt(uri));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());

        // "Download and play" of the second episode plays it, not the other playlist's second track
        Podcast8004_Episode second = openEpisode(list, 1);
        controller.pause().stop();
        // The list is stopped first, as it would be behind the episode screen; item 0 of the
        // long-press dialog is then chosen.
        second.findViewById(R.id.play).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        services.run();
        assertEquals("Behind the scenes", services.audio.getNowPlayingText());
    }

    /** Serves 1000 of 4096 bytes, and the rest once release opens. */
    private static String serveSlowly(final CountDownLatch release) throws IOException {
        // Port 0 picks a free loopback port and the backlog is 1. The thread accepts one
        // connection, reads the request lines up to the blank line, announces 4096 bytes but sends
        // only 1000, then waits up to 10 s on the latch before sending the other 3096; both
        // sockets close when the try block ends, and I/O or interrupt exceptions are ignored.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 4096\r\n\r\n".getBytes("US-ASCII"));
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3096]);
            } catch (IOException | InterruptedException ignored) {
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/slow.mp3";
    }

    @Test
    public void aCancelledAndAFailedDownloadShowOnTheEpisodeScreen() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The slow server keeps the first download in progress long enough to cancel it.
        final String slow = serveSlowly(release);
        Playlist playlist = new Playlist(Arrays.asList(new AudioItem(slow, "Slow", null, AudioItem.SourceType.REMOTE),
                new AudioItem("http://localhost:8137/podcast/gone.wav", "Gone", null, AudioItem.SourceType.REMOTE)));
        playlist.playlistId = "Podcast8004/test";
        Podcast8004_PlaylistManager.setCachedPlaylist(playlist);
        Intent open = new Intent(app, Podcast8004_Episode.class).putExtra("TRACK_INDEX", 0);
        ActivityController<Podcast8004_Episode> controller = Robolectric.buildActivity(Podcast8004_Episode.class, open).setup();
        Podcast8004_Episode episode = controller.get();
        services.run();

        shadowOf(episode).clickMenuItem(R.id.download);
        // With only the first 1000 bytes sent, the download stays in progress, so the cancel item
        // must be shown.
        services.runUntil(() -> services.cache.getType(slow) == CacheItem.Type.DOWNLOADING);
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // The cancel is handed to the services before the latch lets the server finish, so the
        // download ends as cancelled instead of complete.
        services.runUntil(() -> true);
        release.countDown();
        services.run();
        assertEquals("Download cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        // The screen switches to the second track, whose download fails and shows a status
        // starting with Error.
        controller.newIntent(new Intent(open).putExtra("TRACK_INDEX", 1));
        shadowOf(episode).clickMenuItem(R.id.download);
        services.run();
        assertTrue(text(episode, R.id.status_text).startsWith("Error: "));
    }

    @Test
    public void thePlayModePreferenceShowsItsEntryAndIsStored() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, STREAM is the mode, and the summary and getPlayMode agree on it.
        assertEquals("Stream it", mode.getSummary());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getPlayMode(app));

        // Setting the value stores it, so both the summary and getPlayMode follow the new mode.
        mode.setValue("DOWNLOAD");
        assertEquals("Download it", mode.getSummary());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

        assertTrue((controller.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheSavedList() throws Exception {
        Podcast8004 list = openList();
        File saved = app.getFileStreamPath("Podcast8004_playlist.json");
        // The saved file's bytes are kept to show that the failed refresh leaves them unchanged.
        byte[] before = Files.readAllBytes(saved.toPath());
        ProxySelector web = ProxySelector.getDefault();
        // The web is out of reach: every address goes through a proxy that refuses connections
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block restores the default selector even if the refresh throws, so later
        // tests can reach the web server.
        try {
            shadowOf(list).clickMenuItem(R.id.refresh);
            services.run();
        } finally {
            ProxySelector.setDefault(web);
        }
        // The refresh failure is reported by a toast, and both the list's two rows and the saved
        // file stay as they were.
        assertEquals("Unable to get the episodes; the saved list stays", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
    }
}
