/*
 * Exercises AudioCacheService by calling onStartCommand and its public methods directly, with a
 * local HTTP server as the source of the files. Each test sends an intent or makes a call, lets
 * the host and the main looper run the work, then checks the broadcasts recorded on the
 * application and the cache entry for the URL. The helpers await and statusChanges both read the
 * same list of recorded broadcasts, so earlier broadcasts stay visible unless a test clears them.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache, driven by the intents and calls of the screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev689882.app735469.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Reported as mounted before the service is created just below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two files of 30000 zero bytes each; /slow.mp3 differs only by a last argument of 3000,
        // and cancellingARunningDownload needs its download to still be running when the cancel
        // arrives.
        server = new LocalHttpServer().serve("/episode.mp3", "audio/mpeg", new byte[30000], 0)
                .serve("/slow.mp3", "audio/mpeg", new byte[30000], 3000);
        host = new ServiceHost(app);
        cache = host.controller(AudioCacheService.class).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Waits for the cache's broadcast of the given name, delivering what the workers sent. */
    private Intent await(String name) throws Exception {
        // Up to 200 rounds with a 25 ms sleep, about 5 seconds, before failing; idling the main
        // looper lets work posted from the download workers run and send its broadcast.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Scans every broadcast recorded so far, so an older broadcast of the same name also
            // matches; tests clear the list before they wait on a name a second time.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ((PREFIX + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no AudioCache broadcast " + name);
    }

    /**
     * Lists the STATUS extras of the STATUS_CHANGE broadcasts for one URL, in the order they were
     * sent.
     */
    private List<String> statusChanges(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private String download(String path) throws Exception {
        return download(path, false);
    }

    private String download(String path, boolean overwrite) throws Exception {
        String url = server.url(path);
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        intent.putExtra(PREFIX + "extra.OVERWRITE", overwrite);
        // Delivered straight to the service instance with start id 1, not through startService.
        cache.onStartCommand(intent, 0, 1);
        host.settle();
        return url;
    }

    @Test
    public void downloadCachesTheFileAndASecondAskFindsIt() throws Exception {
        String url = download("/episode.mp3");

        Intent downloaded = await("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertTrue(cache.getItem(url).downloaded);
        assertEquals(30000, new File(cache.getString(url)).length());
        // The exact sequence, repeated statuses included, so any change in how often the service
        // reports a status fails here.
        assertEquals("[QUEUED, QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED]", statusChanges(url).toString());

        int requests = server.requests.get();
        download("/episode.mp3");
        assertNotNull(await("ALREADY_IN_CACHE"));
        // An unchanged request count shows that the second ask was answered from the cache without
        // contacting the server.
        assertEquals(requests, server.requests.get());
        assertEquals(CacheItem.CacheItemType.READY, cache.getType(url));

        // A forced download fetches the file again and replaces the cached copy.
        Files.write(new File(cache.getString(url)).toPath(), new byte[] {1});
        shadowOf(app).clearBroadcastIntents();
        download("/episode.mp3", true);
        assertNotNull(await("DOWNLOADED"));
        assertEquals(requests + 1, server.requests.get());
        assertEquals(30000, new File(cache.getString(url)).length());
    }

    @Test
    public void failingDownloadIsAnError() throws Exception {
        // /missing.mp3 is not among the paths the server was given.
        String url = download("/missing.mp3");

        assertNotNull(await("ERROR"));
        assertEquals(CacheItem.CacheItemType.ERROR, cache.getType(url));
    }

    @Test
    public void cancellingARunningDownload() throws Exception {
        String url = download("/slow.mp3");
        // Polls up to 100 times, 20 ms apart, until the download is under way, so that the cancel
        // hits a running transfer.
        for (int i = 0; i < 100 && cache.getType(url) != CacheItem.CacheItemType.DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        cache.cancelDownload(url);
        host.settle();
        // Up to 200 rounds of 25 ms for the cancel to take effect on the worker.
        for (int i = 0; i < 200 && cache.getType(url) != CacheItem.CacheItemType.CANCELLED; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CacheItem.CacheItemType.CANCELLED, cache.getType(url));
        assertFalse(cache.getItem(url).downloaded);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/episode.mp3");
        await("DOWNLOADED");
        File file = new File(cache.getString(url));

        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(PREFIX + "extra.FROM_URI", url);
        cache.onStartCommand(delete, 0, 2);

        assertEquals(file.getPath(), await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).downloaded);
    }

    @Test
    public void switchingCachesSavesTheOldAndLoadsTheNamedOne() throws Exception {
        // Seeds one entry by hand: a downloaded flag and a stored path, the two values checked
        // again after reloading.
        cache.putBoolean("http://127.0.0.1/one.mp3", true);
        cache.putString("http://127.0.0.1/one.mp3", "/tmp/one.mp3");
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(PREFIX + "extra.FILENAME", "first.dat");
        cache.onStartCommand(save, 0, 1);
        host.settle();
        await("SAVED");

        // After the switch the seeded entry is absent, so the active cache no longer holds what
        // was saved to first.dat.
        cache.switchCache("second.dat");
        host.settle();
        await("LOADED");
        assertFalse(cache.contains("http://127.0.0.1/one.mp3"));

        // Cleared so the wait below cannot match the LOADED broadcast sent by the switch.
        shadowOf(app).clearBroadcastIntents();
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(PREFIX + "extra.FILENAME", "first.dat");
        cache.onStartCommand(load, 0, 2);
        host.settle();
        await("LOADED");

        assertTrue(cache.isValid("http://127.0.0.1/one.mp3"));
        assertEquals("/tmp/one.mp3", cache.getString("http://127.0.0.1/one.mp3"));
    }
}
