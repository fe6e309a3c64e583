/*
 * Static helpers called from menu and list code; each navigation returns true so a menu handler
 * can report the item as handled.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/** Moves between the app's screens: forward, Up, and the About box. */
final class NavigationHandler {

    static void navigateTo(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /** A detail screen goes back to its list; any other screen goes up to the launcher. */
    static boolean navigateUp(AppCompatActivity activity) {
        if (!(activity instanceof MivorioActivity) || !((MivorioActivity) activity).isDetailActivity()) {
            // CLEAR_TOP with SINGLE_TOP returns to an existing launcher instance, closing the
            // screens above it, instead of stacking a new one.
            navigateTo(activity, new Intent(activity, Main.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // The current screen always closes, so a detail screen reveals whatever is beneath it.
        activity.finish();
        return true;
    }

    static boolean showAbout(AppCompatActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
