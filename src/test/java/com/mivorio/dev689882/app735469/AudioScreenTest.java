/*
 * Shared tests for an audio list screen, inherited by one subclass per screen that passes the
 * screen class, the six expected row titles and the names of two private fields. Each test uses
 * the activity, host and server inherited from ScreenTest. It acts through taps, menu items,
 * context actions or direct lifecycle calls, then checks the player, the views or the cache and
 * ringtone services. The tests expect the first track to be playing on entry, as the pause and
 * next checks show, and the list to hold all six rows once the feed has loaded.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;

/**
 * An audio list screen: its list, controls, menu and context actions. Each screen names its track
 * list and the fields it keeps its track info and ringtone request in.
 */
public abstract class AudioScreenTest<A extends MivorioActivity> extends ScreenTest<A> {
    /** The six rows: four of the list's own entries (two assets, a web file, a live stream), then the feed's episodes. */
    private final String[] titles;
    /**
     * Name of the screen's int field that holds the pending ringtone request; it is set by
     * reflection before a permission result is faked.
     */
    private final String ringtoneIndexField;

    AudioScreenTest(Class<A> screen, String[] titles, String infoItemField, String ringtoneIndexField) {
        // The track-info field name goes to ScreenTest.
        super(screen, infoItemField);
        this.titles = titles;
        this.ringtoneIndexField = ringtoneIndexField;
    }

    @Test
    public void theListShowsTheTracksAndTheFeedsEpisodes() {
        assertEquals(6, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(i)).title);
        }
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        // Row 1 is the second track, so titles[1] is expected in every check below.
        list().getChildAt(1).performClick();
        host.settle();

        assertTrue(player().isPlaying());
        assertEquals(titles[1], player().getNowPlayingText());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void afterShuffleATappedRowPlaysTheTrackItShows() throws Exception {
        click(R.id.indicator_shuffle);

        // Every row on screen, so that a row the shuffle left in place cannot hide a stale list.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            String shown = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
            row.performClick();
            host.settle();
            assertEquals(shown, player().getNowPlayingText());
        }
    }

    @Test
    public void pausePlayAndStopButtons() throws Exception {
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void nextAndPreviousButtons() throws Exception {
        // Starting from titles[0], next moves to titles[1] and previous goes back.
        click(R.id.next);
        assertEquals(titles[1], player().getNowPlayingText());
        click(R.id.prev);
        assertEquals(titles[0], player().getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreRememberedAcrossRestarts() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // The screen is torn down and reopened, so the modes must come from what the screen stored
        // and not from the old instance.
        controller.pause().stop().destroy();
        host.settle();
        open();

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        Menu options = shadowOf(activity).getOptionsMenu();
        // Called directly so the menu check marks are refreshed from the restored modes before
        // they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void theSeekBarMovesPlayback() throws Exception {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Fakes a user drag to 12000 ms, which the time label shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();

        assertEquals(12000, player().getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shareNowPlayingAndShareATrack() throws Exception {
        menu(R.id.share);
        assertTrue(sharedText().getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));

        // A context action on row 2, the web file, whose share text must hold both its title and
        // its URL.
        context(4, 2);
        String text = sharedText().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(titles[2]) && text.contains(webUrl()));
    }

    @Test
    public void trackInfoForAStreamAnAssetAndAFile() throws Exception {
        // Row 3 is the live stream; its title, listener and bitrate lines come from the lookup
        // against the local server.
        trackInfo(3);
        assertTrue(dialogText(R.id.title_text).contains("Song Name"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (30 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 0 is an asset, and its dialog shows the item's own title and description.
        trackInfo(0);
        assertEquals(titles[0], dialogText(R.id.title_text));
        assertEquals(((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).description,
                dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // The artist of the web file is read through MediaMetadataRetriever, so it is stubbed for
        // that URL first.
        ShadowMediaMetadataRetriever.addMetadata(webUrl(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        trackInfo(2);
        assertEquals("The Host", dialogText(R.id.artist_text));
    }

    @Test
    public void aFailedStreamLookupIsNotAskedAgain() throws Exception {
        // With the server down the lookup fails, the dialog falls back to the row title and the
        // URL is kept as lastBadUrl.
        server.close();
        trackInfo(3);
        assertEquals("Live show", dialogText(R.id.title_text));
        assertEquals("http://127.0.0.1:8089/live", field("lastBadUrl"));

        startServer();
        trackInfo(3);
        assertEquals("Live show", dialogText(R.id.title_text));
        // The restarted server got no request, so the remembered bad URL is not looked up again.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void refreshExpandsTheListThroughTheManager() throws Exception {
        server.close();
        server = null;
        controller.pause().stop().destroy();
        host.settle();
        // Deleting the stored playlist while the server is down leaves only the list's four own
        // entries after reopening.
        app.deleteFile(screen.getSimpleName() + "_playlist.json");
        open();
        assertEquals(4, list().getAdapter().getItemCount());
        startServer();

        shadowOf(activity).clickMenuItem(R.id.refresh);
        Menu options = shadowOf(activity).getOptionsMenu();
        // While the refresh runs, the refresh item carries an action view; it is removed once the
        // work has settled and the feed's two episodes have been added.
        assertNotNull(MenuItemCompat.getActionView(options.findItem(R.id.refresh)));
        host.settle();

        assertNull(MenuItemCompat.getActionView(options.findItem(R.id.refresh)));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    /** Waits until the cache entry of url has the given state. */
    private void awaitCache(AudioCacheService cache, String url, CacheItem.CacheItemType type) throws Exception {
        // Up to 200 rounds of 20 ms, settling each time, then asserts, so a timeout reports the
        // state last seen.
        for (int i = 0; i < 200 && cache.getType(url) != type; i++) {
            Thread.sleep(20);
            host.settle();
        }
        assertEquals(type, cache.getType(url));
    }

    @Test
    public void cacheActionsReachTheCacheService() throws Exception {
        server.close();
        startServer(1500);
        AudioCacheService cache = host.controller(AudioCacheService.class).get();
        String url = webUrl();

        // Each context action on row 2 is followed by a wait for the cache state it must cause: a
        // download, its cancellation, then a full download.
        context(12, 2);
        awaitCache(cache, url, CacheItem.CacheItemType.DOWNLOADING);
        context(13, 2);
        awaitCache(cache, url, CacheItem.CacheItemType.CANCELLED);

        context(11, 2);
        awaitCache(cache, url, CacheItem.CacheItemType.DOWNLOADED);
        File file = new File(cache.getString(url));
        assertTrue(file.exists());

        // A stored position of 5000 lets the next action be seen resetting it to 0.
        cache.putInt(url, 5000);
        context(18, 2);
        assertEquals(0, cache.getItem(url).position);
        context(19, 2);
        // The last action deletes the file and returns the entry to READY without a downloaded
        // copy.
        awaitCache(cache, url, CacheItem.CacheItemType.READY);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
    }

    @Test
    public void setAsNotificationSoundReachesTheRingtoneService() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reflection sets the pending request to 0, so the faked permission result has a request
        // to act on.
        Field pending = screen.getDeclaredField(ringtoneIndexField);
        pending.setAccessible(true);
        pending.setInt(activity, 0);

        activity.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        boolean set = false;
        // Settles up to 100 times, until some broadcast action ends in
        // SetRingtoneService.RINGTONE_SET.
        for (int i = 0; i < 100 && !set; i++) {
            host.settle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                set |= intent.getAction().endsWith("SetRingtoneService.RINGTONE_SET");
            }
        }
        assertTrue(set);
        assertEquals("content://media/external/audio/media/1", android.media.RingtoneManager.getActualDefaultRingtoneUri(
                app, android.media.RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    @Test
    public void stateSurvivesRotation() throws Exception {
        click(R.id.next);
        // recreate builds a new activity instance, so the field is reassigned before the views are
        // read.
        controller.recreate();
        activity = controller.get();
        host.settle();

        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(titles[1], player().getNowPlayingText());
        assertEquals(6, list().getAdapter().getItemCount());
    }
}
