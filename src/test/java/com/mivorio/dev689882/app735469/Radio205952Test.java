/*
 * Uses the radio screen as a person would, through ScreenTest helpers, with its services running.
 * It checks the station list, the playback buttons and menu, the blinking time, the indicators,
 * sharing, station info, refresh and rotation. The base class supplies activity, controller, host,
 * server and app, along with helpers such as list(), player(), click(), menu(), context() and
 * text(). Tests call host.settle() after taps, restarts and refreshes before they assert.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The radio screen, used as a person would, with its services answering for real. */
public class Radio205952Test extends ScreenTest<Radio205952> {
    public Radio205952Test() {
        super(Radio205952.class, "trackInfoItem");
    }

    @Test
    public void theStationListShowsAndTheFirstStationPlays() {
        // Opening the screen gives five stations, and the first one is already playing as a live
        // stream.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Station Two", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).title);
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentItem().type.isLiveStream());
    }

    @Test
    public void tappingAStationPlaysItsLiveStream() throws Exception {
        list().getChildAt(1).performClick();
        host.settle();

        assertTrue(player().isPlaying());
        // The second station's stream is /live2, and right after starting it the time shows "0:00"
        // with the pause button visible.
        assertEquals("http://127.0.0.1:8089/live2", player().getCurrentItem().location);
        assertEquals("Station Two", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pausePlayAndStopFromButtonsAndMenu() throws Exception {
        click(R.id.pause);
        assertTrue(player().isPaused());
        click(R.id.play);
        assertTrue(player().isPlaying());
        menu(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        View time = activity.findViewById(R.id.time_current);
        // 600 ms of main-looper time: the time stays visible while playing and is invisible after
        // 600 ms paused. After play is pressed again, it is visible after 1100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void restartingAnotherStationLeavesThePlayingOneAlone() throws Exception {
        // 5000 ms of looper time moves the position past 0. context(18, 1) must not move it back,
        // while context(18, 0) must return it to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        int position = player().getPosition();
        assertTrue(position > 0);

        context(18, 1);
        assertTrue(player().getPosition() >= position);
        context(18, 0);
        assertEquals(0, player().getPosition());
    }

    @Test
    public void theIndicatorsCycleThroughTheModes() {
        // Bare views carrying the indicator ids stand in for taps. Shuffle toggles between SHUFFLE
        // and SEQUENTIAL, and repeat cycles through ONE_TRACK, ALL_TRACKS and back to OFF.
        View shuffle = new View(activity);
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(activity);
        repeat.setId(R.id.indicator_repeat);

        activity.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        activity.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        activity.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        activity.onClick(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        activity.onClick(repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    @Test
    public void shareNowPlayingAndAStation() throws Exception {
        menu(R.id.share);
        String text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
        // The shared text of the playing station must contain both its title and its stream URL,
        // and context(4, 1) shares the second station.
        assertTrue(text, text.contains("Station One") && text.contains("http://127.0.0.1:8089/live"));

        context(4, 1);
        assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains("Station Two"));
    }

    @Test
    public void stationInfoShowsTheServersStatus() throws Exception {
        trackInfo(0);

        assertTrue(dialogText(R.id.title_text).contains("Song Name"));
        String status = dialogText(R.id.shoutcast_text);
        // The expected values are 12 listeners (30 unique) and 128 kbps.
        assertTrue(status, status.contains("online") && status.contains("Listeners: 12 (30 unique)")
                && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void refreshExpandsTheListThroughTheManager() throws Exception {
        // Stops the server, destroys the screen and deletes the saved list, so reopening shows
        // only the 3 entries that were never expanded.
        server.close();
        controller.pause().stop().destroy();
        host.settle();
        app.deleteFile("Radio205952_playlist.json");
        open();
        assertEquals(3, list().getAdapter().getItemCount());
        startServer();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Menu options = shadowOf(activity).getOptionsMenu();
        // While the refresh runs, its menu item holds an action view. After settling, the view
        // must be gone and the list must have grown to 5 entries.
        assertTrue(MenuItemCompat.getActionView(options.findItem(R.id.refresh)) != null);
        host.settle();

        assertEquals(null, MenuItemCompat.getActionView(options.findItem(R.id.refresh)));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // pendingIndex is set through reflection to station 0. A granted result for request code 2
        // must then show a toast saying a live stream can't be set as the notification sound.
        Field pending = Radio205952.class.getDeclaredField("pendingIndex");
        pending.setAccessible(true);
        pending.setInt(activity, 0);

        activity.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateSurvivesRotation() throws Exception {
        list().getChildAt(1).performClick();
        host.settle();
        // controller.get() must be called again after recreate(), because recreate replaces the
        // activity instance.
        controller.recreate();
        activity = controller.get();
        host.settle();

        assertEquals("Station Two", text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertEquals(5, list().getAdapter().getItemCount());
    }
}
