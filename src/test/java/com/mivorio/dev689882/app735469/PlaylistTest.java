/*
 * Checks navigation, shuffle and parcelling on Playlist and AudioItem. The tests use a four-entry
 * radio list built from the Radio205952 resource arrays. radioList() builds a fresh list on each
 * call with the given repeat mode, and the assertions show each list starts at index 0.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the screens and the player service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist radioList(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(app).loadFromResources(app, R.array.Radio205952_track_files,
                R.array.Radio205952_track_titles, R.array.Radio205952_track_descriptions, R.array.Radio205952_track_types);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // With OFF, previous() at index 0 and next() at index 3 both return false, and the index
        // stays where it was.
        Playlist off = radioList(Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        off.setCurrentIndex(3);
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(3, off.getCurrentIndex());

        // ALL_TRACKS wraps around: previous() goes from 0 to 3, and next() goes from 3 back to 0.
        Playlist all = radioList(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(3, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK keeps index 1 on an AUTOMATIC advance, but a MANUAL advance moves on to 2.
        Playlist one = radioList(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItem() {
        Playlist playlist = radioList(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();

        // Ten shuffles in a row must each keep the current item, and the list must still hold 4
        // entries afterwards.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertTrue(AudioItem.areSame(current, playlist.getCurrentItem()));
        }
        assertEquals(4, playlist.size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = radioList(Playlist.RepeatMode.OFF).getItem(0);
        item.artist = "Host";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 so the CREATOR reads from the start of what was just written.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy.isSameItem(item));
        assertTrue(copy.type.isLiveStream());
        assertEquals("Host", copy.artist);
        assertEquals("News and music", copy.description);
        // Two empty items never count as the same item, not even as each other.
        assertFalse(AudioItem.empty().isSameItem(AudioItem.empty()));
    }
}
