/*
 * Finds an activity's position in the activity_000_classes string array and reads the title at the
 * same position in activity_000_titles. It also routes the about and home menu items to
 * NavigationHandler. The two arrays are read as parallel lists, so an index from getActivityIndex
 * is the one to pass to getActivityTitle.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityUtils {
    /**
     * The runtime class name must equal the package name, a dot, then an entry. The first matching
     * position is returned, or -1 when no entry matches.
     */
    static int getActivityIndex(Context context) {
        final String classNames[] = context.getResources().getStringArray(R.array.activity_000_classes);
        final String className = context.getClass().getName();
        final String packageName = context.getPackageName() + ".";
        int i = 0;
        for (String matchName : classNames) {
            if (className.equals(packageName + matchName)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    static String getActivityTitle(Context context, int index) {
        final String titles[] = context.getResources().getStringArray(R.array.activity_000_titles);
        // The -1 that getActivityIndex returns for an unknown activity lands here and yields an
        // empty title.
        if (titles == null || index < 0 || index >= titles.length) {
            return "";
        }
        return titles[index];
    }

    static boolean handleMenuItem(AppCompatActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                return NavigationHandler.showAbout(activity);
            case android.R.id.home:
                return NavigationHandler.navigateUp(activity);
            default:
                return false;
        }
    }
}
