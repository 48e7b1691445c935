/*
 * Robolectric tests that start the download service with intents and check the broadcasts it sends
 * and the file it writes. setUp serves three paths from a local HTTP server, all with the same
 * 20000-byte body. Each test builds an intent with download() and starts the service with start().
 * The service's worker runs off the test thread, so each test then polls the application's
 * recorded broadcasts with awaitEnd() until a final action appears. actions() lists every recorded
 * action in sending order, so assertions can check both the first action and whether an action was
 * sent at all.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The server sends this body in two halves of 10000 bytes each, and the success test compares
     * the saved file against it byte for byte.
     */
    private final byte[] body = new byte[20000];
    private LocalHttpServer server;
    private Application app;
    private File target;

    @Before
    public void setUp() throws Exception {
        // Filling with 7 gives the saved file known, non-zero content to compare against.
        Arrays.fill(body, (byte) 7);
        // "/slow.mp3" waits 3000 ms after its first 10000 bytes, which keeps the transfer open
        // long enough for the cancel test to act; "/page.html" gives the content-type rejection
        // test a text/html answer.
        server = new LocalHttpServer().serve("/track.mp3", "audio/mpeg", body, 0)
                .serve("/page.html", "text/html", body, 0)
                .serve("/slow.mp3", "audio/mpeg", body, 3000);
        app = RuntimeEnvironment.getApplication();
        // Every test shares this one target path, and the overwrite test creates the file before
        // starting the service.
        target = new File(app.getCacheDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * AUTOPLAY is set to true here, and the success test expects it echoed back in the DOWNLOADED
     * broadcast together with TO_PATH.
     */
    private Intent download(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.Extras.FROM_URI, server.url(path));
        intent.putExtra(FileDownloader.Extras.TO_PATH, target.getAbsolutePath());
        intent.putExtra(FileDownloader.Extras.AUTOPLAY, true);
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Start id 1 is used for the first command, and the cancel test sends its second command
        // to the same controller with id 2.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Waits until the service's worker has broadcast one of the final actions. */
    private Intent awaitEnd() throws InterruptedException {
        // 200 rounds of 50 ms give the worker about 10 s. On failure, the message lists every
        // action seen so far.
        for (int i = 0; i < 200; i++) {
            // Each round rescans the whole recorded list and returns the first final action in
            // sending order.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                String action = intent.getAction();
                if (FileDownloader.ACTION_DOWNLOADED.equals(action) || FileDownloader.ACTION_ERROR.equals(action)
                        || FileDownloader.ACTION_CANCELLED.equals(action)) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no end broadcast: " + actions());
    }

    @Test
    public void downloadSavesTheFileAndReportsItsProgress() throws Exception {
        start(download("/track.mp3"));

        Intent end = awaitEnd();

        assertEquals(FileDownloader.ACTION_DOWNLOADED, end.getAction());
        assertTrue(end.getBooleanExtra(FileDownloader.Extras.AUTOPLAY, false));
        assertEquals(target.getAbsolutePath(), end.getStringExtra(FileDownloader.Extras.TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // DOWNLOADING must be the very first broadcast, and at least one PROGRESS must follow it.
        assertEquals(FileDownloader.ACTION_DOWNLOADING, actions().get(0));
        assertTrue(actions().contains(FileDownloader.ACTION_PROGRESS));
    }

    @Test
    public void rejectedContentTypeEndsInError() throws Exception {
        Intent intent = download("/page.html");
        // The unacceptable list holds exactly the type the server sends for this path, so the
        // service must end with ERROR instead of saving the page.
        intent.putStringArrayListExtra(FileDownloader.Extras.UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));
        start(intent);

        assertEquals(FileDownloader.ACTION_ERROR, awaitEnd().getAction());
    }

    @Test
    public void cancelEndsInCancelledWithoutAnError() throws Exception {
        ServiceController<FileDownloader> controller = start(download("/slow.mp3"));
        // Waiting for DOWNLOADING means the cancel arrives while the server is still paused
        // between the two halves.
        while (!actions().contains(FileDownloader.ACTION_DOWNLOADING)) {
            Thread.sleep(20);
        }

        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class))
                .startCommand(0, 2);
        // 3500 ms is longer than the server's 3000 ms pause, so the body could have finished by
        // now. The assertions therefore show that the cancel, not a timeout, decided the outcome.
        Thread.sleep(3500);

        assertEquals(FileDownloader.ACTION_CANCELLED, awaitEnd().getAction());
        assertFalse(actions().contains(FileDownloader.ACTION_ERROR));
        assertFalse(actions().contains(FileDownloader.ACTION_DOWNLOADED));
    }

    @Test
    public void existingFileWithoutOverwriteIsNotFetchedAgain() throws Exception {
        // A one-byte file already sits at the target. With OVERWRITE false, the test expects
        // DOWNLOADED without any request reaching the server and without a DOWNLOADING broadcast.
        Files.write(target.toPath(), new byte[] {1});
        Intent intent = download("/track.mp3");
        intent.putExtra(FileDownloader.Extras.OVERWRITE, false);
        start(intent);

        assertEquals(FileDownloader.ACTION_DOWNLOADED, awaitEnd().getAction());
        assertEquals(0, server.requests.get());
        assertFalse(actions().contains(FileDownloader.ACTION_DOWNLOADING));
    }

    @Test
    public void missingExtrasGiveAnError() throws Exception {
        // An intent with no extras must end in ERROR, and its message must be the
        // error_invalid_parameters string.
        start(new Intent(app, FileDownloader.class));

        Intent end = awaitEnd();
        assertEquals(FileDownloader.ACTION_ERROR, end.getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters),
                end.getStringExtra(FileDownloader.Extras.ERROR_MESSAGE));
    }
}
