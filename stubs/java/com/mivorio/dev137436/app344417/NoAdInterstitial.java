package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad network's interstitial: the network never has an ad, so nothing loads or
 * shows and the caller's pending action runs at once.
 */
final class NoAdInterstitial extends InterstitialHelperBase {
    @Override
    protected boolean loadAd(Context context) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected AdTiming getTiming() {
        return AdTiming.RUN_ON_CLOSED_OR_FAILED;
    }

    @Override
    protected void release() {
    }

    @Override
    protected boolean isAdLoaded(Activity activity) {
        return false;
    }
}
