/*
 * Checks the store links that the Market runIntent classes build for the store held in the static
 * MarketUtils.market. The @After hook sets it back to GOOGLE_PLAY so one test's store does not
 * carry into the next. sent() reads the next started activity's data, or null when nothing
 * started.
 */
package com.mivorio.dev137436.app344417;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        MarketUtils.market = MarketUtils.GOOGLE_PLAY;
    }

    private Uri sent() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void googlePlayFallsBackToTheWebLinkWhenNoStoreAppHandlesIt() {
        new Market180512().runIntent(app);
        assertEquals(Uri.parse("market://developer?id=Mivorio"), sent());

        // From here Robolectric starts only activities that resolve, and only the web link has a
        // handler, so the store-scheme link fails and the web link must be sent instead.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Uri web = Uri.parse("http://play.google.com/store/apps/developer?id=Mivorio");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        new Market180512().runIntent(app);
        assertEquals(web, sent());
    }

    @Test
    public void amazonLinksTheAppIdAndToastsWhenTheSublinkHasNone() {
        MarketUtils.market = MarketUtils.AMAZON;
        new Market27425().runIntent(app);
        assertEquals(Uri.parse("amzn://apps/com.mivorio.dev137436.app344417"), sent());

        // This sublink has no app id for that store, so nothing starts and a toast is shown
        // instead.
        new Market180512().runIntent(app);
        assertNull(sent());
        assertEquals("Unable to open the store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAlternateStoreGetsItsOwnLink() {
        // Any other value is taken as a base URL, to which the details path with the package id is
        // appended.
        MarketUtils.market = "https://store.example/";
        new Market27425().runIntent(app);
        assertEquals(Uri.parse("https://store.example/details?id=com.mivorio.dev137436.app344417"), sent());
    }
}
