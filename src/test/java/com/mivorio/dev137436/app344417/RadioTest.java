/*
 * Drives the Radio84283 screen under Robolectric with one real AudioService instance and the
 * intent services the screen starts, checking the station list, the playback strip, the track-info
 * dialogs and the ringtone flow. Before each test every stream URI gets fake media info, and
 * binding to AudioService is routed to that one service object, so the screen and the assertions
 * share its state. Robolectric does not run started services by itself, so every user action is
 * followed by pump(), which idles the main looper and hands each queued intent to its service
 * until none remain. saveArraysPlaylist back-dates a saved playlist to test the rule that decides
 * between loading and expanding.
 */
package com.mivorio.dev137436.app344417;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Radio screen as the app joins it: its playlist manager, the bound AudioService, the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Every stream and playlist URI lives under this base, served by the local web server that
     * web() starts once for the whole class.
     */
    private static final String WEB = "http://localhost:8137/radio/";
    private static final String JAZZ = WEB + "jazz/stream.mp3";
    private static final String TALK = WEB + "talk/stream.mp3";
    private static final String MORNING = WEB + "morning-show.mp3";
    /**
     * The playlist manager receives this action when it must expand the playlist; tests look for
     * it in handled to tell whether an expansion ran.
     */
    private static final String EXPAND = "com.mivorio.dev137436.app344417.Radio84283.PlaylistManager.action.EXPAND";
    /**
     * The saved playlist in the app's private files: expansion leaves it behind, and
     * saveArraysPlaylist writes it before a screen opens.
     */
    private static final String PLAYLIST_FILE = "Radio84283_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of every intent pump() took off the queue, in order, including intents it does not
     * deliver anywhere.
     */
    private final List<String> handled = new ArrayList<>();
    private AudioService service;
    private Radio84283 radio;

    @BeforeClass
    public static void web() throws IOException {
        stubs.WebServer.start();
    }

    @Before
    public void bindableService() {
        for (String uri : new String[] {JAZZ, TALK, MORNING}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService call for AudioService now connects to this same object, so asserting
        // on service checks what the screen itself drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the main looper and hands each started service its intent, as the system would. */
    private void pump() {
        // Idling comes first because posted work can start more services; the loop only returns
        // once an idle leaves nothing queued. AudioService START intents are recorded but never
        // passed to onStartCommand, and intents for any other component are only recorded. Each
        // IntentService intent gets a fresh instance, run synchronously on the test thread.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            handled.add(intent.getAction());
            if (name.equals(AudioService.class.getName()) && !AudioService.START.equals(intent.getAction())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio84283_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Radio84283_PlaylistManager.class, intent).create().handleIntent();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
        }
    }

    /** Pumps until the condition holds, for work on other threads (track-info lookups). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 10 seconds, pumping between polls so results posted back
        // from other threads reach the screen; it fails with "timed out" once the deadline passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
        }
    }

    private void open() {
        // setup() runs the lifecycle through visible; the pump then lets the playlist manager and
        // the service binding finish.
        radio = Robolectric.buildActivity(Radio84283.class).setup().get();
        pump();
    }

    private void later(long millis) {
        // Advances the main looper's clock so delayed posts such as the time tick and the blink
        // run, then delivers any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        // Nothing lays the list out in a headless run, so it is measured and laid out at a fixed
        // 480x1600 on every call; without this the list has no children and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private Playlist shown() {
        // Reads the adapter's playlist field directly, so assertions see the exact URIs after
        // expansion, not the displayed text.
        return ((TrackListAdapter) list().getAdapter()).playlist;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_list_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    /** Long-presses a row and picks the item of its context menu. */
    private void longPress(int position, String item) {
        // The context menu appears as the latest AlertDialog; its item titles are collected so
        // that a missing item fails with the full list in the message, and the click goes to the
        // item's index.
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            items.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        assertTrue(items.toString(), items.contains(item));
        shadowOf(menu).clickOnItem(items.indexOf(item));
        pump();
    }

    private View view(int id) {
        return radio.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String info(int id) {
        View text = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null rather than its stale text, so assertEquals(null, ...) checks
        // that a section is hidden.
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    private boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The track-info dialog is told apart from other dialogs, such as the context menu, by its
        // title_text view.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private MenuItem refreshItem() {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ERRORED makes the
        // permission read as refused, MODE_ALLOWED as granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static void saveArraysPlaylist(long age) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the playlist straight from the resource arrays with no expansion, so entries keep
        // their playlist-file URIs such as jazz.pls. The timestamp is then set to age ms in the
        // past: 3,600,000 (one hour) counts as fresh, 90,000,000 (25 hours) as older than a day.
        Playlist playlist = new Playlist.PlaylistExpander("Radio84283/radio_playlist_344417_137436_84283", null)
                .fromResources(app, R.array.Radio84283_track_files, R.array.Radio84283_track_titles,
                        R.array.Radio84283_track_descriptions, R.array.Radio84283_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(app, PLAYLIST_FILE);
        File file = app.getFileStreamPath(PLAYLIST_FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listsTheStationsExpandingPlaylistFiles() {
        open();
        assertEquals(Arrays.asList("Mivorio Jazz", "Mivorio Talk", "Morning Show", "Station Ident"), titles());
        // The .pls and the .m3u became their streams; the file and the asset stay as they are
        assertEquals(JAZZ, shown().getUri(0));
        assertEquals(TALK, shown().getUri(1));
        assertTrue(shown().getItem(1).sourceType.isLiveStream());
        assertEquals(MORNING, shown().getUri(2));
        assertTrue(shown().getItem(3).isAsset());
        // EXPAND in handled shows the expansion went through the playlist manager; the saved file
        // shows its result was stored.
        assertTrue(handled.contains(EXPAND));
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).isFile());

        // Refresh expands again; the spinner runs until the manager says EXPANDED
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // At this point the EXPAND intent is only queued, so the spinner is still running; the
        // pump delivers it and the spinner collapses.
        assertTrue(refreshItem().isActionViewExpanded());
        pump();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(4, shown().size());
    }

    @Test
    public void loadsASavedPlaylistUnderADayOldInsteadOfExpanding() throws Exception {
        // One hour old: the list is loaded as saved, so the first URI is still the unexpanded
        // .pls.
        saveArraysPlaylist(60 * 60 * 1000L);
        open();
        assertFalse(handled.contains(EXPAND));
        assertEquals(WEB + "jazz.pls", shown().getUri(0));

        // The first screen is finished and pumped before the second opens.
        radio.finish();
        pump();
        saveArraysPlaylist(25 * 60 * 60 * 1000L);
        // Cleared so that contains(EXPAND) below reflects only the second opening.
        handled.clear();
        open();
        assertTrue(handled.contains(EXPAND));
        assertEquals(JAZZ, shown().getUri(0));
    }

    @Test
    public void tapPlaysAndTheStripFollowsTheService() {
        // Stopped before its service connects, the screen lets the binding go and binds again on its next start
        ActivityController<Radio84283> screen = Robolectric.buildActivity(Radio84283.class).create().start().postCreate(null);
        screen.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        radio = screen.restart().resume().visible().get();
        pump();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        tap(1);
        assertEquals("Mivorio Talk", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // Two seconds of playback show as 0:02.
        later(2000);
        assertEquals("0:02", text(R.id.time_current));

        // The strip's Shuffle toggles and its Repeat cycles, from the mode that the list and the service hold
        List<String> modes = new ArrayList<>();
        // Five clicks: Shuffle twice (on, off), then Repeat three times, cycling OFF to ONE_TRACK
        // to ALL_TRACKS and back to OFF. Each record holds the service's shuffle mode, the
        // playlist's repeat mode and the latest toast.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.indicator_repeat, R.id.indicator_repeat}) {
            view(id).performClick();
            modes.add(service.getShuffleMode() + " " + service.getPlaylist().repeatMode + " " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals("[SHUFFLE OFF Shuffle is on, SEQUENTIAL OFF Shuffle is off, SEQUENTIAL ONE_TRACK Repeating the current song,"
                + " SEQUENTIAL ALL_TRACKS Repeating all songs, SEQUENTIAL OFF Repeat is off]", modes.toString());
        // After single-track repeat is chosen from the menu, one indicator click lands on
        // ALL_TRACKS, so the cycle steps on from the mode the playlist already holds.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_single);
        view(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // Paused, the time blinks
        view(R.id.pause).performClick();
        pump();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The time is hidden after the first 500 ms and shown again after the next 500 ms.
        later(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        later(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // Next from the talk stream at index 1 moves to index 2, the morning show.
        view(R.id.next).performClick();
        pump();
        assertEquals("Morning Show", text(R.id.track_title));
        assertEquals(2, shown().getCurrentIndex());
        // Share starts an activity whose text is "Listening to", then the current title and its
        // URI.
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Show " + MORNING,
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        view(R.id.stop).performClick();
        pump();
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void aStreamThatFailsShowsItsError() {
        // addException makes setting this URI as the data source throw, so the error reaches the
        // strip and the play button returns.
        ShadowMediaPlayer.addException(DataSource.toDataSource(JAZZ), new IOException("unreachable"));
        open();
        tap(0);
        assertEquals("Cannot play Mivorio Jazz", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void showsTrackInfoOfAStreamAndOfAnAsset() throws Exception {
        open();
        longPress(0, "Track info");
        waitFor(this::infoShowing);
        // The title text joins the station title and the stream's current song, separated by a
        // blank line built from the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Mivorio Jazz" + nl + nl + "Blue in Green", info(R.id.title_text));
        String stream = info(R.id.shoutcast_text);
        // The listener and bitrate lines come from the stream's status served by the web server; a
        // stream has no artist section.
        assertTrue(stream, stream.contains("Listeners: 12 (9 unique)") && stream.contains("Bitrate: 128 kbit/s"));
        assertEquals(null, info(R.id.artist_text));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android does on each show
        radio.removeDialog(2);

        // The asset's tags, read from its descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built the same way as the transform: "asset@" plus the start offset of the
        // asset's descriptor, so metadata registered under it is what the retriever returns for
        // the ident.
        String asset = "asset@" + app.getAssets().openFd("Radio84283/ident.mp3").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idents");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        longPress(3, "Track info");
        waitFor(this::infoShowing);
        assertEquals("Station Ident", info(R.id.title_text));
        assertEquals("Mivorio Radio", info(R.id.artist_text));
        assertEquals("Idents", info(R.id.album_text));
        assertEquals("2023", info(R.id.year_text));
        assertEquals(null, info(R.id.shoutcast_text));

        // A lookup with no track to look up tells so
        radio.showDialog(3);
        pump();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneFromTheMenuAfterThePermissionSteps() {
        // Mounted external storage and a refused write-settings op force the flow through both
        // permission steps before the ringtone is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        longPress(3, "Set as ringtone");

        // First the "modify system settings" screen, then the storage permission
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Confirming the dialog opens the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(radio).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The op is granted before the result comes back, so the screen's check passes and it
        // moves on to the storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(radio).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(radio).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric does not answer permission requests itself, so the permission is granted in
        // the shadow and the result is delivered by hand.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        radio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();

        // A default ringtone URI exists only after SetRingtoneService, run by pump(), has stored
        // the ident.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
