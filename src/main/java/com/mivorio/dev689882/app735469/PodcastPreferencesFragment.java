/*
 * Shows the podcast preference screen and keeps each list preference's summary set to the text of
 * its chosen entry. The change listener is registered in onResume and removed in onPause, so
 * summaries update only while the fragment is resumed. onResume also refreshes the play-mode
 * summary to pick up changes made in the meantime.
 */
package com.mivorio.dev689882.app735469;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // playModePreference is assigned in onCreatePreferences, which must have run before resume or this line
        // throws.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys whose preference is a ListPreference update a summary; other changed keys, and
        // keys with no preference on this screen, are ignored. getEntry gives the display label
        // for the stored value.
        Preference result = findPreference(key);
        if (result instanceof ListPreference) {
            ListPreference listPref = (ListPreference) result;
            result.setSummary(listPref.getEntry());
        }
    }
}
