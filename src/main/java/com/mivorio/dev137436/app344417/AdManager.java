/*
 * Keeps one interstitial helper for the whole app; onInterstitialHandled sets its ready flag again
 * so AdLoader can show another.
 */
package com.mivorio.dev137436.app344417;

/** Holds the app's interstitial helper, which is ready for the next ad once one is handled. */
final class AdManager {
    static InterstitialHelperBase interstitial = new NoAdInterstitial();

    static void onInterstitialHandled() {
        interstitial.ready = true;
    }
}
