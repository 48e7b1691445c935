/*
 * Opens the podcast preferences screen with Robolectric and checks its DEFAULT_PLAY_MODE list
 * preference. The preference's summary must show the label of the chosen entry, and
 * PodcastPreferences.getPlayMode must return the matching PlayerType, which is STREAM by default.
 * The home button must finish the activity.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private PodcastPreferences open() {
        return Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    }

    private ListPreference playMode(PodcastPreferences activity) {
        // The preference fragment is found in the container with id podcast_pref_content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithStreamAsTheDefaultPlayMode() {
        PodcastPreferences activity = open();

        assertEquals("Stream", playMode(activity).getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void choosingAPlayModeShowsItsEntryAndIsReturned() {
        PodcastPreferences activity = open();

        // The stored value is the enum's name, "DOWNLOAD", while the summary shows its label,
        // "Download first".
        playMode(activity).setValue(PlayerType.DOWNLOAD.name());

        assertEquals("Download first", playMode(activity).getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void upButtonFinishesTheScreen() {
        PodcastPreferences activity = open();

        // android.R.id.home is the id of the action bar's up button.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
