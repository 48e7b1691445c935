/*
 * Drives AudioService and SoundboardService through start intents, with ShadowMediaPlayer
 * simulating three 5000 ms web tracks, and reads the results from the broadcasts recorded on the
 * application. bind creates a service, binds it and hands it the shared playlist, which must
 * happen before any command. send then delivers one action and idles the main looper, so the
 * service's posted work and broadcasts happen before the assertions. Track completion is driven by
 * advancing the looper clock past the track length. The last test also covers the static
 * registration of InterstitialHelperBase.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player service, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URLS = {"http://127.0.0.1:8089/a.mp3", "http://127.0.0.1:8089/b.mp3",
            "http://127.0.0.1:8089/c.mp3"};
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        List<AudioItem> items = new ArrayList<>();
        for (String url : URLS) {
            // MediaInfo(5000, 0) gives each URL a 5000 ms duration and no preparation delay; the
            // 5001 ms waits below exceed that length to finish a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
            // The title is the last five characters of the URL, for example a.mp3.
            items.add(new AudioItem(url, url.substring(url.length() - 5), null, AudioItem.TrackType.WEB));
        }
        playlist = new Playlist("Audio254644/playlist", "Tracks", items);
    }

    private <S extends AudioService> ServiceController<S> bind(Class<S> serviceClass) {
        // The START action intent built here is the one passed to onBind.
        ServiceController<S> controller = Robolectric.buildService(serviceClass,
                new Intent("com.mivorio.dev689882.app735469.audio.action.START")).create();
        controller.get().onBind(controller.getIntent());
        // The playlist is set right after binding, so every later command finds the tracks.
        controller.get().setPlaylist(playlist);
        return controller;
    }

    private void send(ServiceController<? extends AudioService> controller, String action, int index) {
        Intent intent = new Intent(action, null, app, controller.get().getClass());
        // An index of -1 leaves out the TRACK_INDEX extra, so the command acts on the current
        // track.
        if (index >= 0) {
            intent.putExtra("com.mivorio.dev689882.app735469.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the work the command posted, so its broadcasts are recorded before the
        // caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        // Collects the STATE extras of every STATE_CHANGED broadcast, in order, across all
        // commands of the test.
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.mivorio.dev689882.app735469.extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        // Each match overwrites result, so the latest broadcast of that name wins; the result is
        // null if none was sent.
        Intent result = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().endsWith("broadcast." + broadcast)) {
                result = intent;
            }
        }
        return result;
    }

    @Test
    public void playingATrackPreparesThenPlaysIt() {
        ServiceController<AudioService> controller = bind(AudioService.class);

        send(controller, controller.get().getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("b.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.mivorio.dev689882.app735469.extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        // A WEB track counts as streaming.
        assertTrue(controller.get().isStreaming());
    }

    @Test
    public void pausePlayAndStop() {
        ServiceController<AudioService> controller = bind(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 0);

        send(controller, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play without an index resumes the paused track, as the a.mp3 text confirms.
        send(controller, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("a.mp3", service.getNowPlayingText());
        send(controller, service.getStopAction(), -1);

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // After stop the position reads -1 and the service has stopped itself.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        ServiceController<AudioService> controller = bind(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 0);

        // At index 0, rewind stays on the first track.
        send(controller, service.getRewindAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(controller, service.getSkipAction(), -1);
        assertEquals("b.mp3", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 5001 ms passes the 5000 ms track length, so the track completes, and with ONE_TRACK it
        // starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals("b.mp3", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Skip moves to c.mp3, and its completion under ALL_TRACKS wraps round to a.mp3.
        send(controller, service.getSkipAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals("a.mp3", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(controller, service.getRewindAction(), -1);
        assertEquals("a.mp3", service.getNowPlayingText());
        // With repeat OFF, completing the last of the three tracks leaves the service stopped.
        playlist.setCurrentIndex(2);
        send(controller, service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertTrue(service.isStopped());
    }

    @Test
    public void seekMovesPlaybackAndIsBroadcast() {
        ServiceController<AudioService> controller = bind(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 0);

        // Seeks 3000 ms into the 5000 ms track; the POSITION_CHANGED broadcast carries the same
        // value in SEEK_POSITION.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3000, service.getPosition());
        assertEquals(5000, service.getDuration());
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra("com.mivorio.dev689882.app735469.extra.SEEK_POSITION", -1));
    }

    @Test
    public void unplayableSourceIsAnError() {
        // Registered before binding, so the player throws this IOException when given c.mp3 and
        // its message reaches the ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[2]), new IOException("unreadable"));
        ServiceController<AudioService> controller = bind(AudioService.class);

        send(controller, controller.get().getPlayAction(), 2);

        assertEquals("unreadable", last("ERROR").getStringExtra("com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE"));
        assertTrue(controller.get().isStopped());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsFromTheStart() {
        ServiceController<SoundboardService> controller = bind(SoundboardService.class);
        SoundboardService service = controller.get();
        send(controller, service.getPlayAction(), 0);
        // Two seconds of playback put the position at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2000, service.getPosition());

        // Play on the track that is already playing restarts it instead of being ignored, and
        // audio focus is requested with AUDIOFOCUS_GAIN.
        send(controller, service.getPlayAction(), 0);

        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        AudioManager audioManager = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
    }

    /** The smallest interstitial helper: it never has an ad. */
    static final class NoAdHelper extends InterstitialHelperBase {
        @Override
        protected int state() {
            return AdState.NONE;
        }

        @Override
        protected boolean tryShow(Activity owner) {
            return false;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean canShow(Activity owner) {
            return false;
        }

        @Override
        protected boolean isReady() {
            return false;
        }
    }

    @Test
    public void interstitialWithoutAdRunsTheActionAndKeepsTheFirstPausedItem() {
        final List<String> ran = new ArrayList<>();
        // With no ad, show returns false and still runs the action once.
        assertFalse(new NoAdHelper().show(null, () -> ran.add("action")));
        assertEquals(Arrays.asList("action"), ran);

        // The helper is registered and set to await an item before playback starts, so the pauses
        // below reach it.
        InterstitialHelperBase.register(app);
        InterstitialHelperBase.awaitingItem = true;
        ServiceController<AudioService> controller = bind(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 0);
        send(controller, service.getPauseAction(), -1);
        send(controller, service.getPlayAction(), 1);
        send(controller, service.getPauseAction(), -1);

        // After pauses on item 0 and then item 1, the helper still holds item 0, the first one.
        assertTrue(InterstitialHelperBase.currentItem.isSameItem(playlist.getItem(0)));
        InterstitialHelperBase.unregister(app);
    }
}
