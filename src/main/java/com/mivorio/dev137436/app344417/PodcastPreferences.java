/*
 * Hosts the podcast preference screen. onCreate inflates the layout, places a
 * PodcastPreferencesFragment in the content container and sets up the toolbar with an Up arrow
 * that closes the screen. The static getPlayMode reads the same "DEFAULT_PLAY_MODE" key that the
 * fragment's list edits, so other code can get the chosen mode without opening this screen. Each
 * stop is reported to AdLoader.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    // Returns the play mode stored in the "Default Play Mode" preference, STREAM if there are no preferences
    public static PlaybackMode getPlayMode(Context context) {

        // STREAM is returned when no preferences object comes back, and the getString default also
        // gives STREAM when the key has never been written.
        PlaybackMode playMode = PlaybackMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            // The stored string must be the exact name of a PlaybackMode constant, because
            // Enum.valueOf throws IllegalArgumentException for any other text, such as "stream" in
            // lower case.
            String valueStr = prefs.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
            playMode = PlaybackMode.valueOf(valueStr);
        }

        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace leaves exactly one fragment in the container, and it runs again each time
        // onCreate runs.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar view is optional; without it, the action bar setup below applies to whatever
        // support action bar the theme provides, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow finishes this activity and then still falls through to the superclass
            // handling.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdLoader.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
