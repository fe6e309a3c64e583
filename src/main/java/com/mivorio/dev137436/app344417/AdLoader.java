/*
 * Drives every screen's banners and interstitials through static state. loadAds tries the
 * placements in priority order and keeps the screen and its container in weak references, which
 * onActivityRestart reuses for a reload. onActivityStopped clears the screen so that a stopped one
 * is not reloaded. showInterstitial checks and clears the ready flag of AdManager's helper, which
 * AdManager.onInterstitialHandled sets again, so only one interstitial is in progress at a time.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

/** Loads the screens' banners through the ad placements and shows interstitials. */
final class AdLoader {
    private static final AbstractAdPlacement[] PLACEMENTS = {new NoOpAdPlacement(), new NoOpAdPlacementAlt()};

    private static WeakReference<Activity> bannerActivity = new WeakReference<Activity>(null);
    private static WeakReference<LinearLayout> bannerLayout = new WeakReference<LinearLayout>(null);

    static void loadAds(Activity activity, LinearLayout layout) {
        loadAds(activity, layout, AdConfig.AdPosition.NONE, false);
    }

    /**
     * Fills the layout (which may be null) from the first active placement, by priority, that
     * shows and loads; the layout is hidden when none does. suppressAdmob would leave out AdMob
     * placements, of which the app has none.
     */
    static void loadAds(Activity activity, LinearLayout layout, AdConfig.AdPosition position, boolean suppressAdmob) {
        if (layout == null) {
            return;
        }
        // Held weakly, so remembering the last screen for a reload never keeps a finished activity
        // in memory.
        bannerActivity = new WeakReference<Activity>(activity);
        bannerLayout = new WeakReference<LinearLayout>(layout);
        // Sorting a clone leaves PLACEMENTS in its declared order for the next call. Arrays.sort
        // on objects is stable, so placements of equal priority keep that order.
        AbstractAdPlacement[] placements = PLACEMENTS.clone();
        Arrays.sort(placements, new Comparator<AbstractAdPlacement>() {
            @Override
            public int compare(AbstractAdPlacement a, AbstractAdPlacement b) {
                // Sorts by priority, highest first: with priorities 5 and 2, compare(5, 2) gives 2
                // - 5 = -3, so the placement with 5 is tried first.
                return b.getPriority() - a.getPriority();
            }
        });
        boolean loaded = false;
        for (AbstractAdPlacement placement : placements) {
            // The conditions short-circuit, so shouldShow is asked only of an active placement and
            // loadInto runs only once shouldShow agrees; the toolbar lookup gives null on a screen
            // without one.
            if (placement.isActive() && placement.shouldShow(activity, activity.findViewById(R.id.toolbar))
                    && placement.loadInto(activity, layout, position)) {
                loaded = true;
                Analytics.logBannerAd();
                break;
            }
        }
        // GONE rather than INVISIBLE, so an empty container takes no room in the screen's layout.
        layout.setVisibility(loaded ? View.VISIBLE : View.GONE);
    }

    /** Reloads the last banner, for a screen that comes back with new content. */
    static void onActivityRestart() {
        Activity activity = bannerActivity.get();
        if (activity != null) {
            loadAds(activity, bannerLayout.get());
        }
    }

    /** A stopped screen's banner is not reloaded any more. */
    static void onActivityStopped(Activity activity) {
        // Compared by identity, so a late stop of an older screen does not forget the banner of
        // the screen that loaded after it.
        if (activity == bannerActivity.get()) {
            bannerActivity.clear();
        }
    }

    /**
     * Shows an interstitial and runs the pending action as the helper's timing says; while one is
     * still being handled, the action runs at once.
     */
    static void showInterstitial(Activity activity, Runnable pendingAction) {
        InterstitialHelperBase helper = AdManager.interstitial;
        // While an earlier interstitial is unhandled, the action runs at once instead of waiting
        // behind it.
        if (!helper.ready) {
            pendingAction.run();
            return;
        }
        // Cleared before showing, so a second call made during this ad takes the direct path
        // above.
        helper.ready = false;
        if (!helper.isAdLoaded(activity)) {
            helper.loadAd(activity);
        }
        helper.showInterstitial(activity, pendingAction);
    }
}
