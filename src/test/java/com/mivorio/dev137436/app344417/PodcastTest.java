package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast screens as the app joins them, with their services run by AppServices. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    private static final String P = "com.mivorio.dev137436.app344417.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServices services;

    @Before
    public void setUp() throws Exception {
        stubs.WebServer.start();
        services = new AppServices();
    }

    private Podcast8004 openList() {
        ActivityController<Podcast8004> controller = Robolectric.buildActivity(Podcast8004.class).setup();
        services.run();
        return controller.get();
    }

    private int sent(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Taps the list's row and opens the screen that the tap starts. */
    private Podcast8004_Episode openEpisode(Podcast8004 list, int row) {
        rowView(list, row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast8004_Episode episode = Robolectric.buildActivity(Podcast8004_Episode.class, intent).setup().get();
        services.run();
        return episode;
    }

    private static View rowView(Podcast8004 list, int row) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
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
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Welcome", rowText(list, 0, R.id.episode_title));
        assertEquals("Not downloaded", rowText(list, 1, R.id.episode_status));
        assertTrue(app.getFileStreamPath("Podcast8004_playlist.json").isFile());
        assertEquals(1, sent(P + "Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));

        Podcast8004 again = openList();
        assertEquals("Behind the scenes", rowText(again, 1, R.id.episode_title));
        assertEquals(1, sent(P + "Podcast8004.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(1, sent(P + "Podcast8004.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void opensAnEpisodeAndStreamsIt() {
        Podcast8004_Episode episode = openEpisode(openList(), 1);
        assertEquals("Behind the scenes", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertEquals("How the app is made.", text(episode, R.id.description_text));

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
    public void downloadOnlyModeDownloadsBeforePlaying() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast8004_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        assertEquals(FileDownloader.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        assertFalse(services.audio.isPlaying());

        services.run();
        assertTrue(services.audio.isPlayingFromCache());
        assertTrue(services.cache.isExpired("http://localhost:8137/audio/episode1.wav"));
    }
}
