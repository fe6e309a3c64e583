/*
 * Defers a navigation by capturing the activity and intent now; run passes both to
 * NavigationHandler.navigateTo, whether it runs at once or after an interstitial.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. as the pending action of an interstitial. */
final class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        NavigationHandler.navigateTo(activity, intent);
    }
}
