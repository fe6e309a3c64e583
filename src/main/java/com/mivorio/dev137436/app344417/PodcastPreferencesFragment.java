/*
 * Shows the preferences defined in R.xml.podcast_preferences and keeps each list preference's
 * summary equal to the label of its chosen entry. onCreatePreferences must run before onResume,
 * because onResume reads playModePreference. onResume fills that summary and starts listening for
 * changes, and onPause stops listening, so summaries are refreshed only while the screen is
 * visible.
 */
package com.mivorio.dev137436.app344417;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This key must match the one PodcastPreferences.getPlayMode reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening for preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the summary for the current preferences
        CharSequence summary;
        // getEntry gives the display label of the selected value, not the stored value itself.
        summary = playModePreference.getEntry().toString();

        playModePreference.setSummary(summary);

        // Set up a listener whenever a key changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys that are not on this screen; instanceof is false
        // for null, so those changes are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
