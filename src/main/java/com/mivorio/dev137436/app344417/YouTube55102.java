/*
 * Shows one YouTube channel's videos in a list by filling in the hooks of YouTubeActivityBase: the
 * feed URL and toolbar title from string resources, a YouTubeVideoAdapter for the rows, the
 * youtube_main layout and the refresh menu. It also answers the base's questions about the
 * toolbar, parent navigation and analytics. The two refresh hooks do nothing here.
 */
package com.mivorio.dev137436.app344417;

import android.os.Bundle;
import android.view.Menu;

/**
 * The YouTube section: the videos of the channel whose feed R.string.YouTube55102_feed_url names.
 * The menu's refresh item shows the refresh under way.
 */
public class YouTube55102 extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTube55102_feed_url);
    }

    @Override
    protected CursorRecyclerAdapter createAdapter() {
        return new YouTubeVideoAdapter(this);
    }

    @Override
    protected void onRefreshComplete() {
    }

    @Override
    protected void onFeedUpdateStarted() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the toolbar set up there gets the title.
        setToolbarTitle(R.string.YouTube55102_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base looks up the refresh item, so it is inflated first.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to ThemeHelper, asked with the name
        // "material".
        return new MivorioActivity.ThemeHelper().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same resource as the toolbar title, so analytics and the screen show one name.
        return getString(R.string.YouTube55102_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }
}
