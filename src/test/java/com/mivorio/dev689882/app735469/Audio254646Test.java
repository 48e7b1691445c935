/*
 * Runs the shared audio-screen tests against Audio254646 and adds one check: track info that is
 * restored from saved state while the list is still loading gets shown once the list arrives.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Audio254646Test extends AudioScreenTest<Audio254646> {
    public Audio254646Test() {
        super(Audio254646.class, new String[] {"Morning", "Evening", "Episode 2", "Live show", "Episode A", "Episode B"},
                "trackInfoItem", "pendingRingtoneType");
    }

    @Test
    public void trackInfoRestoredBeforeTheListHasLoadedShowsOnceItHas() throws Exception {
        Bundle saved = new Bundle();
        // The saved bundle holds a pending track-info item under the key GettingTrackInfo, as a
        // restored instance would hold it.
        saved.putParcelable("GettingTrackInfo", new AudioItem("morning.wav", "Morning", null, AudioItem.TrackType.ASSET));

        // The framework restores the progress dialog of a pending request (Robolectric does not)
        // while the list is still on its way from the manager.
        activity = Robolectric.buildActivity(Audio254646.class).create(saved).start().postCreate(saved).resume().get();
        activity.onPrepareDialog(3, new ProgressDialog(activity));
        // Settles up to 100 times and stops as soon as the screen reports that it is showing the
        // track info.
        for (int i = 0; i < 100 && !activity.showingTrackInfo; i++) {
            host.settle();
        }

        assertTrue(activity.showingTrackInfo);
        assertEquals("Morning", activity.trackInfoTitle);
    }
}
