/*
 * Picks and opens store links from one static setting: market holds a store key or, for any other
 * store, a prefix that sublinks are appended to. Opening tries the store app's link first, then
 * the web link, then shows a toast.
 */
package com.mivorio.dev137436.app344417;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Store and browser links. Which store the app runs on is the app's setting, market. */
final class MarketUtils {
    static final String GOOGLE_PLAY = "google";
    static final String AMAZON = "amazon";

    /** GOOGLE_PLAY, AMAZON, or the link base of an alternate store. This app runs on Google Play. */
    static String market = GOOGLE_PLAY;

    static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    static boolean isAlternateMarket() {
        // Any value that is neither key counts as an alternate store's link base.
        return !isAmazonMarket() && !GOOGLE_PLAY.equals(market);
    }

    /** The app id of a "details?id=..." sublink; other sublinks name no Amazon app and give "". */
    static String getAmazonAppId(String sublink) {
        String id = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return id == null ? "" : id;
    }

    /** The alternate store's link for the sublink, or null when the app runs on no alternate store. */
    static String getAlternateMarketLink(Context context, String sublink) {
        // Plain concatenation with no separator added, so the base must end where the sublink
        // begins.
        return isAlternateMarket() ? market + sublink : null;
    }

    /** Opens the store app's link, else the web link when nothing handles it, else a toast. */
    static void openMarketLink(Context context, String appUrl, String webUrl) {
        try {
            openInBrowser(context, appUrl);
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Throws ActivityNotFoundException when nothing handles the link. */
    static void openInBrowser(Context context, String url) {
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // viewer.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
