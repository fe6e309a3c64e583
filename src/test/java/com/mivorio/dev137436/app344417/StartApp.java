/*
 * Plays the app from its launcher intent with a fake player that reports every source as one
 * minute long, and with AudioService and AudioCacheService bound in process. It then opens the
 * section given by -Dsection, or the About dialog, optionally taps a row, and walks the News or
 * Videos flow before going Up. Every screen goes through open, which starts the activity, drains
 * the services it started through runServices and passes the root view to write. The screen
 * counter and the cache instance are shared across these calls.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (tools/start.sh [Section]), not part of the test suite: runs the app as Android
 * would, from its MAIN/LAUNCHER intent, and writes out each screen: its visible texts, and a PNG
 * under target/screens. A section (a launcher class name, or About) is opened as a tap would,
 * then left with Up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A running count, increased before use, so the first image is numbered 1 and names sort in
     * the order the screens were shown.
     */
    private int screens;
    /**
     * Set in start before any screen opens; runServices passes cache start commands to it, so
     * runServices must not run before then.
     */
    private AudioCacheService cache;

    @Test
    public void start() throws Exception {
        stubs.WebServer.start();
        // The device's player: every source plays, for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this one instance's binder, and the same instance later
        // receives its start commands in runServices.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The download cache, bound by the screens that bind it with its START action
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent cacheStart = new Intent("com.mivorio.dev137436.app344417.AudioCache.action.START", null, app, AudioCacheService.class);
        // Only intents that match this START intent are given the cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(), cache.onBind(cacheStart));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = (Main) open(launch);
        String section = System.getProperty("section", "");
        if (section.equals("About")) {
            shadowOf(main).clickMenuItem(R.id.about);
            idle();
            write("About", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        } else if (!section.isEmpty()) {
            ListView list = (ListView) main.findViewById(R.id.list);
            // The item clicked is the section's index in activity_000_classes.
            shadowOf(list).performItemClick(Arrays.asList(main.getResources().getStringArray(R.array.activity_000_classes)).indexOf(section));
            // open returns null when the tap started no activity, and the rest of the section is
            // then skipped.
            Activity opened = open(shadowOf(main).getNextStartedActivity());
            String tap = System.getProperty("tap", "");
            RecyclerView rows = opened != null ? (RecyclerView) opened.findViewById(R.id.recycler) : null;
            // A holder is looked up only when -Dtap is given and the section shows a list; a
            // position that is not laid out gives null and skips the tap.
            RecyclerView.ViewHolder holder = rows != null && !tap.isEmpty() ? rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)) : null;
            if (holder != null) {
                // A row of the section's list tapped, as -Dtap (start.sh's second argument) says
                holder.itemView.performClick();
                // Passing audio lets playback start commands reach AudioService here, unlike the
                // runServices call inside open.
                runServices(audio);
                write(section + " row " + tap, opened.getWindow().getDecorView());
                // A row that opens a screen of its own (an episode) has it opened, and played
                Intent started = shadowOf(opened).getNextStartedActivity();
                Activity row = started != null ? open(started) : null;
                if (row != null && row.findViewById(R.id.play) != null) {
                    row.findViewById(R.id.play).performClick();
                    runServices(audio);
                    write(row.getClass().getSimpleName() + " playing", row.getWindow().getDecorView());
                }
            }
            if (opened instanceof Rss83263) {
                // The entry pages take the list's place, so Up below leaves from them.
                opened = readFeed((Rss83263) opened);
            }
            if (opened instanceof YouTube55102) {
                watchVideo((YouTube55102) opened);
            }
            if (opened != null) {
                // Up from the last screen opened, and whatever it starts is written as well.
                shadowOf(opened).clickMenuItem(android.R.id.home);
                open(shadowOf(opened).getNextStartedActivity());
            }
        }
    }

    /** Starts the intent's activity and writes its screen; any other intent is written as sent. */
    private Activity open(Intent intent) throws Exception {
        // Idling first lets posted work run, so toasts and started intents from the last action
        // are visible.
        idle();
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (intent == null || intent.getComponent() == null) {
            System.out.println("Sent: " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getDataString()));
            return null;
        }
        // The class named by the intent must be an Activity, or asSubclass throws a
        // ClassCastException.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // audio is null here, so started AudioService intents are taken from the queue without
        // being run.
        runServices(null);
        write(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    /** Runs what the screens started: each IntentService on its intent, the audio and cache services in place. */
    private void runServices(AudioService audio) throws Exception {
        // Keeps taking started services until none are left, so services started while one is
        // handled are run too.
        for (Intent intent; (intent = idleAndNextService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent on the test thread, so the work has finished
                // before the next intent is taken.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else if (audio != null && type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private Intent idleAndNextService() {
        idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The News section: its feed is fetched as the system would run RssService, fetched again from
     * the refresh item, then the first entry is tapped and its pages swiped to the next. Returns
     * the entry pages.
     */
    private Activity readFeed(Rss83263 list) throws Exception {
        // Two passes: the first uses the fetch the screen started itself, and the second is
        // started from the refresh item.
        for (int fetch = 0; fetch < 2; fetch++) {
            if (fetch > 0) {
                shadowOf(list).clickMenuItem(R.id.refresh);
            }
            // As the service would come after it, the list's load registers for its changes first;
            // the load ends on the main thread, so it is waited for from another.
            final AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) list.getSupportLoaderManager().getLoader(1);
            Thread waiter = new Thread(new Runnable() {
                public void run() { loader.waitForLoader(); }
            });
            waiter.start();
            while (waiter.isAlive()) {
                idle();
                Thread.sleep(10);
            }
            // The first fetch may already have run, with the services the opened screen started
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(RssService.class, service).create().get().onHandleIntent(service);
            }
            RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
            // Waits at most 500 rounds of about 10 ms for any row to load.
            for (int i = 0; i < 500 && recycler.getAdapter().getItemCount() == 0; i++) {
                idle();
                Thread.sleep(10);
            }
            write("Rss83263", list.getWindow().getDecorView());
        }
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // fifthView of the first row is the tap that opens the entry pages.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fifthView).performClick();
        Intent tapped = shadowOf(list).getNextStartedActivity();
        RSSClassicContentActivity pages = Robolectric.buildActivity(RSSClassicContentActivity.class, tapped).setup().get();
        for (int i = 0; i < 500 && pages.pagerAdapter.getCount() == 0; i++) {
            idle();
            Thread.sleep(10);
        }
        write("RSSClassicContentActivity", pages.getWindow().getDecorView());
        // Moves to the second entry to show the swipe.
        pages.viewPager.setCurrentItem(1);
        idle();
        write("RSSClassicContentActivity", pages.getWindow().getDecorView());
        return pages;
    }

    /**
     * The Videos section: its channel feed is fetched as the system would run YouTubeService, then
     * the first video is tapped, which sends its watch link.
     */
    private void watchVideo(YouTube55102 list) throws Exception {
        // Null when the fetch was already run by open's runServices.
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(YouTubeService.class, service).create().get().onHandleIntent(service);
        }
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Waits up to about 5 s for the first row to be laid out and for its thumbnail image to be
        // set.
        for (int i = 0; i < 500 && (recycler.getChildCount() == 0
                || ((ImageView) recycler.getChildAt(0).findViewById(R.id.thumb)).getDrawable() == null); i++) {
            idle();
            Thread.sleep(10);
        }
        write("YouTube55102", list.getWindow().getDecorView());
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The video's watch link has no component, so open prints it as sent instead of starting a
        // screen.
        open(shadowOf(list).getNextStartedActivity());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String name, View root) throws Exception {
        System.out.println("== " + name);
        printTexts(root);
        // The bitmap is sized from the root's laid-out width and height, and the tree is drawn
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // File names join the running number and the screen name, and the parent folder is created
        // if it is missing.
        File file = new File("target/screens/" + (++screens) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView. A view that is not VISIBLE is
     * skipped along with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
