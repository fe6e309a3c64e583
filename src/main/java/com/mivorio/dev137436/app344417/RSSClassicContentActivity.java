/*
 * A detail screen that pages through one channel's items. The RSSContentActivity base loads the
 * items and gives the cursor to ClassicPagerAdapter. Its createFragment builds one
 * RSSContentFragment per row from the title, link, body text and a formatted publish date.
 * getMenuResId chooses the options menu from the openLinkInApp flag and the link of the page being
 * shown.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicPagerAdapter extends ContentPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // The body falls back from content to description to summary, and is "" if all of them
            // are empty.
            String content = getContentText(cursor);
            // Get pub date and build display date string
            String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            Date pubDate;
            Date currentDate;
            // The date stays "" when pubdate is missing or empty, or when DateParser.parse cannot
            // read it.
            String displayDate = "";
            if (pubDateStr != null && !pubDateStr.equals("")) {
                pubDate = DateParser.parse(pubDateStr);
                // The current time is passed in so that getDisplayDate can format the publish date
                // against it.
                currentDate = new Date();
                if (pubDate != null) {
                    displayDate = DateParser.getDisplayDate(pubDate, currentDate);
                }
            }
            return RSSContentFragment.newInstance(title, link, content, displayDate, openLinkInApp);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array: this screen names no parent activity classes.
        return new String[] {};
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager getPager() {
        // The view with id pager must be a WebViewPager; any other type makes this cast throw
        // ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setContentView() {
        // This layout must contain the pager view that getPager looks up.
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected final int getMenuResId() {
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null) {
            // Moves the shared adapter cursor to the visible page before reading its link.
            cursor.moveToPosition(viewPager.getCurrentItem());
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        int menuId = R.menu.rss_content_options_menu_no_refresh;
        // For example, openLinkInApp true with link "x" selects rss_content_options_menu; a false
        // flag, or a null or empty link, keeps the no_refresh menu.
        if (openLinkInApp && link != null && !link.equals("")) {
            menuId = R.menu.rss_content_options_menu;
        }
        return menuId;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }
}
