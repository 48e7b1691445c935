package com.mivorio.dev689882.app735469;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps the play-mode list preference showing its current entry as summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            // Pairs with the registration in onResume, so no change callbacks arrive while paused.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // playModePreference is assigned in a(), which must have run before resume or this line
        // throws.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = this.a_4.a(this.d_3, this.a_4.c);

        android.support.v7.preference.d prefManager = this.a_4;
        boolean screenChanged = false;
        // Only a different screen replaces the current one; the same screen again changes nothing
        // and posts no message.
        if (preferenceScreen != prefManager.c) {
            if (prefManager.c != null) {
                prefManager.c.l();
            }

            prefManager.c = preferenceScreen;
            screenChanged = true;
        }

        if (screenChanged && preferenceScreen != null) {
            this.b = true;
            // hasMessages keeps repeated calls from queuing more than one message 1.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // This key must match the one getPlayMode reads in PodcastPreferences.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference result = a(key);
        // Keys that are not list preferences, or are not on this screen, are ignored.
        if (result instanceof ListPreference) {
            ListPreference listPref = (ListPreference) result;
            result.a(listPref.f());
        }
    }
}
