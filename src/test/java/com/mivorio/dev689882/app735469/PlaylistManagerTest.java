/*
 * Drives three playlist manager services through the same EXPAND, SAVE, LOAD and CANCEL intents
 * and checks the broadcasts they answer with and their static current playlist. Each Manager
 * bundles the name used in action strings, the service class and accessors for its playlist and
 * status, which lets most tests loop over ALL. await() polls recorded broadcasts filtered to one
 * manager and returns the first match. For that reason, tests clear the recorded broadcasts
 * between steps so that an earlier answer cannot satisfy the next wait.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this single prefix with no manager name in it, while action strings carry
     * the name; see intent().
     */
    private static final String EXTRA = "com.mivorio.dev689882.app735469.PlaylistManager.extra.";
    /**
     * The feed has two items. The first has a description and a typed enclosure, while the
     * second's enclosure has no type. The expand test expects them to become the last two playlist
     * entries.
     */
    private static final String FEED = "<rss><channel><title>Podcast</title>"
            + "<item><title>Episode A</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1:8089/a.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode B</title><enclosure url=\"http://127.0.0.1:8089/b.mp3\"/></item>"
            + "</channel></rss>";

    /** One manager: its name in the actions, its class and its static playlist and status. */
    static final class Manager {
        final String name;
        final Class<? extends Service> serviceClass;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String name, Class<? extends Service> serviceClass, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status) {
            this.name = name;
            this.serviceClass = serviceClass;
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
            this.status = status;
        }
    }

    /**
     * Kept apart from ALL's other entries because several tests use only this manager. Its status
     * accessor is readStatus, where the other two use getStatus.
     */
    private static final Manager AUDIO_254644 = new Manager("Audio254644", Audio254644_PlaylistManager.class,
            Audio254644_PlaylistManager::setCurrentPlaylist, Audio254644_PlaylistManager::getCurrentPlaylist,
            Audio254644_PlaylistManager::readStatus);
    private static final Manager[] ALL = {AUDIO_254644,
            new Manager("Audio254646", Audio254646_PlaylistManager.class, Audio254646_PlaylistManager::setCurrentPlaylist,
                    Audio254646_PlaylistManager::getCurrentPlaylist, Audio254646_PlaylistManager::getStatus),
            new Manager("Radio205952", Radio205952_PlaylistManager.class, Radio205952_PlaylistManager::setCurrentPlaylist,
                    Radio205952_PlaylistManager::getCurrentPlaylist, Radio205952_PlaylistManager::getStatus)};

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;

    /**
     * Binds the fixed port 8089 rather than a free one. pauseMs delays the second half of the feed
     * body.
     */
    private void serveFeed(long pauseMs) throws Exception {
        server = new LocalHttpServer(8089).serve("/feed.xml", "application/rss+xml",
                FEED.getBytes(StandardCharsets.UTF_8), pauseMs);
    }

    @After
    public void tearDown() {
        // server stays null in tests that never serve the feed.
        if (server != null) {
            server.close();
        }
    }

    /**
     * A playlist whose only set field is its id, such as "Audio254644/playlist".
     */
    private Playlist template(Manager manager) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = manager.name + "/playlist";
        return builder.build();
    }

    private Intent intent(Manager manager, String action) {
        // For example "com.mivorio.dev689882.app735469.Audio254644.PlaylistManager.action.EXPAND".
        return new Intent("com.mivorio.dev689882.app735469." + manager.name + ".PlaylistManager.action." + action,
                null, app, manager.serviceClass);
    }

    private Intent expand(Manager manager, String name) {
        Intent intent = intent(manager, "EXPAND");
        // Array resources are looked up by name, such as "Radio205952_track_files", and
        // getIdentifier gives 0 for a name that does not exist.
        intent.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(name + "_track_descriptions", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(name + "_track_types", "array", app.getPackageName()));
        return intent;
    }

    private ServiceController<? extends Service> start(Manager manager, Intent intent) {
        return Robolectric.buildService(manager.serviceClass, intent).create().startCommand(0, 1);
    }

    private List<Intent> broadcasts(Manager manager) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only broadcasts containing "<name>.PlaylistManager.broadcast.", so answers
            // from other managers are ignored.
            if (intent.getAction().contains(manager.name + ".PlaylistManager.broadcast.")) {
                result.add(intent);
            }
        }
        return result;
    }

    /** Waits for a broadcast whose action ends with one of the given names. */
    private Intent await(Manager manager, String... names) throws InterruptedException {
        // 200 rounds of 25 ms give about 5 s. The first broadcast, in sending order, that matches
        // any of the names wins.
        for (int i = 0; i < 200; i++) {
            for (Intent intent : broadcasts(manager)) {
                for (String name : names) {
                    // Prefixing "." means a name matches only a whole final segment of the action.
                    if (intent.getAction().endsWith("." + name)) {
                        return intent;
                    }
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no broadcast of " + String.join(",", names));
    }

    private void save(Manager manager, String filename) throws InterruptedException {
        Intent save = intent(manager, "SAVE");
        save.putExtra(EXTRA + "FILENAME", filename);
        start(manager, save);
        // SAVE's result is not checked here: either answer ends the wait, and the clearing leaves
        // the next LOAD to see only its own broadcast.
        await(manager, "PLAYLIST_SAVED", "ERROR");
        shadowOf(app).clearBroadcastIntents();
    }

    private Intent load(Manager manager, String filename, long maxAge) throws InterruptedException {
        Intent load = intent(manager, "LOAD");
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        start(manager, load);
        // Returns whichever of the three outcomes arrives first, so callers assert which one it
        // was.
        return await(manager, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
    }

    @Test
    public void eachManagerExpandsFromTheArraysSavesAndLoadsTheSameList() throws Exception {
        serveFeed(0);
        for (Manager manager : ALL) {
            // EXPAND needs a current playlist, and the template gives it one with an id.
            manager.setPlaylist.accept(template(manager));
            Intent expand = expand(manager, manager.name);
            expand.putExtra(EXTRA + "FILENAME", manager.name + ".json");
            // SAVE_AFTER_EXPANDING together with FILENAME asks for both PLAYLIST_EXPANDED and
            // PLAYLIST_SAVED. Nothing is cleared between the two waits, so both stay in the
            // recorded list.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            start(manager, expand);

            assertTrue(await(manager, "PLAYLIST_EXPANDED", "ERROR").getAction().endsWith("PLAYLIST_EXPANDED"));
            assertTrue(await(manager, "PLAYLIST_SAVED", "ERROR").getAction().endsWith("PLAYLIST_SAVED"));
            Playlist expanded = manager.getPlaylist.get();
            // The feed entry is replaced by its two episodes.
            assertEquals("Episode B", expanded.getItem(expanded.size() - 1).title);
            assertEquals("http://127.0.0.1:8089/a.mp3", expanded.getLocation(expanded.size() - 2));
            shadowOf(app).clearBroadcastIntents();

            // With the current playlist set to null, LOAD must supply a new object, which the test
            // then checks as a different instance with equal content.
            manager.setPlaylist.accept(null);
            // A maximum age of 86400000 ms, one day, keeps the freshly saved file FRESH.
            assertTrue(load(manager, manager.name + ".json", 86400000L).getAction().endsWith("PLAYLIST_LOADED"));
            assertNotSame(expanded, manager.getPlaylist.get());
            assertTrue(expanded.contentEquals(manager.getPlaylist.get()));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        AUDIO_254644.setPlaylist.accept(template(AUDIO_254644));
        // Sleeping 20 ms after saving makes the file older than the 10 ms maximum age, so the LOAD
        // must answer PLAYLIST_NOT_LOADED with STATUS "STALE".
        save(AUDIO_254644, "stale.json");
        Thread.sleep(20);

        Intent answer = load(AUDIO_254644, "stale.json", 10L);

        assertTrue(answer.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        // Nothing ever wrote missing.json, so both the broadcast and the status accessor must say
        // NOT_FOUND.
        Intent answer = load(AUDIO_254644, "missing.json", 0L);

        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, AUDIO_254644.status.apply(app));
    }

    @Test
    public void fileWithoutAPlaylistIsAnErrorLoading() throws Exception {
        for (Manager manager : ALL) {
            // Writes text that is not a playlist into the app's private files under the name LOAD
            // will use. The expected ERROR_LOADING, rather than NOT_FOUND, shows LOAD reads from
            // there.
            try (OutputStream out = app.openFileOutput(manager.name + "-broken.json", 0)) {
                out.write("no playlist".getBytes(StandardCharsets.UTF_8));
            }

            Intent answer = load(manager, manager.name + "-broken.json", 0L);

            assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void missingFilenameIsAnError() throws Exception {
        AUDIO_254644.setPlaylist.accept(template(AUDIO_254644));
        // A SAVE without FILENAME must answer ERROR with STATUS ERROR_SAVING.
        start(AUDIO_254644, intent(AUDIO_254644, "SAVE"));

        assertEquals("ERROR_SAVING", await(AUDIO_254644, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelReportsCancelledExpandingOnlyOnce() throws Exception {
        // The feed pauses 2000 ms between its halves, which keeps the expander busy reading it.
        serveFeed(2000);
        for (Manager manager : ALL) {
            Playlist before = template(manager);
            manager.setPlaylist.accept(before);
            // The list's feed answers slowly, so the cancel arrives while the expander reads it.
            Intent expand = expand(manager, manager.name);
            ServiceController<? extends Service> controller = start(manager, expand);
            // 300 ms lets the expander start reading the feed before CANCEL arrives as command 2.
            Thread.sleep(300);
            controller.withIntent(intent(manager, "CANCEL")).startCommand(0, 2);
            // Either answer ends the wait, and the loop below then requires every answer to carry
            // CANCELLED_EXPANDING.
            await(manager, "ERROR", "PLAYLIST_EXPANDED");
            Thread.sleep(300);
            // An EXPAND handled after the CANCEL is reported the same way, once.
            controller.withIntent(expand(manager, manager.name)).startCommand(0, 3);
            Thread.sleep(500);

            List<Intent> answers = broadcasts(manager);
            // Exactly two broadcasts are expected: one for each EXPAND and none for the CANCEL
            // itself.
            assertEquals(2, answers.size());
            for (Intent answer : answers) {
                assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
            }
            // The playlist must still equal the template, which shows the cancelled expansion was
            // never applied.
            assertEquals(before, manager.getPlaylist.get());
            shadowOf(app).clearBroadcastIntents();
        }
    }
}
