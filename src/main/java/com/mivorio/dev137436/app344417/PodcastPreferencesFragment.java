package com.mivorio.dev137436.app344417;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference fragment that keeps the summary of the "DEFAULT_PLAY_MODE" list in step with its
 * value while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // This must not run before super.onCreate has set the field checked here, otherwise it
        // throws.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a_4.a(d_3,
                a_4.c_3);
        PreferenceManager preferenceManager = a_4;
        boolean result = false;
        // A screen replaces the current one only when it differs, and binding is scheduled only in
        // that case.
        if (preferenceScreen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
            result = true;
        }

        if (result && preferenceScreen != null) {
            // Schedule binding of the new preference screen
            this.b = true;

            // Message 1 is posted only if none is queued, so repeated calls bind the screen once.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume dereferences this without a check, so the screen must contain a ListPreference
        // with this key.
        playModePreference = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening for preference changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // This pairs with the registration in onResume, so no summary updates are made while
            // the fragment is paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the summary for the current preferences
        CharSequence summary;
        summary = playModePreference.f().toString();

        playModePreference.a(summary);

        // Set up a listener whenever a key changes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that is not on this screen gives null, which fails the instanceof test. Non-list
        // preferences keep their summary.
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
