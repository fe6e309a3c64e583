/*
 * Opens the Main launcher under Robolectric and checks its section list, the store link of the
 * rating entry, and Up navigation from a section back to Main. Started activities are only
 * recorded, so each test reads the next started intent, building the section screen from it where
 * needed. upShown reads the DISPLAY_HOME_AS_UP bit from the action bar shared through
 * MivorioActivity.
 */
package com.mivorio.dev137436.app344417;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheSectionsAndOpensAStoreLink() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.list);
        // Six rows, of which position 4 is the rating entry clicked below.
        assertEquals(6, list.getCount());
        assertEquals("Rate this app", list.getItemAtPosition(4));
        assertEquals("Mivorio", main.getSupportActionBar().getTitle());

        shadowOf(list).performItemClick(4);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app344417"), sent.getData());
    }

    @Test
    public void aSectionShowsUpWhichReturnsToTheLauncher() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertFalse(upShown(main));
        // Row 2 starts Rss83263; the recorded intent is used to build that screen.
        shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(2);
        Intent opened = shadowOf(main).getNextStartedActivity();
        Rss83263 news = Robolectric.buildActivity(Rss83263.class, opened).setup().get();
        assertTrue(upShown(news));

        // Up must both start Main and finish the section screen.
        shadowOf(news).clickMenuItem(android.R.id.home);
        assertEquals(Main.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
        assertTrue(news.isFinishing());
    }

    private static boolean upShown(MivorioActivity activity) {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}
