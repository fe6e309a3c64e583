/*
 * Checks how AdLoader.showInterstitial orders an interstitial's load and show calls against the
 * pending action for each AdTiming. Building a Network installs it as the static
 * AdManager.interstitial and makes every call append to events, so each test chooses the timing
 * and whether an ad is there. The @After hook puts a NoAdInterstitial back so the static field
 * does not carry into other tests.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<String>();
    /**
     * Appends to the same events list as load and show, so its position among them shows when it
     * ran.
     */
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            events.add("action");
        }
    };

    /** A network that has an ad when hasAd is set. */
    private class Network extends InterstitialHelperBase {
        final AdTiming timing;
        final boolean hasAd;

        Network(AdTiming timing, boolean hasAd) {
            this.timing = timing;
            this.hasAd = hasAd;
            // Constructing a Network replaces the interstitial that AdLoader uses from then on.
            AdManager.interstitial = this;
        }

        @Override protected boolean loadAd(Context context) { events.add("load"); return hasAd; }
        @Override protected boolean showAd(Activity activity) { events.add("show"); return hasAd; }
        @Override protected AdTiming getTiming() { return timing; }
        @Override protected void release() { }
        @Override protected boolean isAdLoaded(Activity activity) { return false; }
    }

    @After
    public void restore() {
        AdManager.interstitial = new NoAdInterstitial();
    }

    @Test
    public void theAppsNetworkHasNoAdSoTheEpisodeOpensAtOnce() {
        Intent episode = new Intent(activity, Main.class);
        // The ActivityStarter action must start the episode intent directly when no ad is shown.
        AdLoader.showInterstitial(activity, new ActivityStarter(activity, episode));
        assertEquals(episode, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void runsThePendingActionBeforeOrAfterShowing() {
        new Network(AdTiming.RUN_BEFORE_SHOWING, true);
        AdLoader.showInterstitial(activity, action);
        // RUN_BEFORE_SHOWING runs the action between load and show; RUN_AFTER_SHOWING runs it
        // after show.
        assertEquals(Arrays.asList("load", "action", "show"), events);

        events.clear();
        new Network(AdTiming.RUN_AFTER_SHOWING, true);
        AdLoader.showInterstitial(activity, action);
        assertEquals(Arrays.asList("load", "show", "action"), events);
    }

    @Test
    public void runsThePendingActionOnceWhenTheAdCloses() {
        Network network = new Network(AdTiming.RUN_ON_CLOSED, true);
        AdLoader.showInterstitial(activity, action);
        // RUN_ON_CLOSED holds the action back while the ad is open.
        assertEquals(Arrays.asList("load", "show"), events);
        // While the ad is open, another request runs its action without an ad.
        AdLoader.showInterstitial(activity, action);
        // The one action recorded belongs to the second request; the failure does not run the held
        // action under this timing.
        network.onAdFailed();
        assertEquals(Arrays.asList("load", "show", "action"), events);

        network.onAdClosed();
        // The second close finds nothing pending, so the held action runs once.
        network.onAdClosed();
        assertEquals(Arrays.asList("load", "show", "action", "action"), events);
    }

    @Test
    public void runsThePendingActionOnFailureOrWhenNoAdShows() {
        Network network = new Network(AdTiming.RUN_ON_CLOSED_OR_FAILED, true);
        AdLoader.showInterstitial(activity, action);
        // Under RUN_ON_CLOSED_OR_FAILED a failure releases the held action.
        network.onAdFailed();
        assertEquals(Arrays.asList("load", "show", "action"), events);

        events.clear();
        new Network(AdTiming.RUN_ON_CLOSED, false);
        // showAd returning false runs the action at once, even under RUN_ON_CLOSED.
        AdLoader.showInterstitial(activity, action);
        assertEquals(Arrays.asList("load", "show", "action"), events);
    }
}
