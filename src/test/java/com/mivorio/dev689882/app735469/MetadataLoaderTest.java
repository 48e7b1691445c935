/*
 * Tests MetadataLoader, which reads tags from an AssetFileDescriptor and hands a TrackInfo to a
 * MetadataListener. Each test teaches Robolectric's ShadowMediaMetadataRetriever either tags or an
 * exception, keyed by the descriptor's DataSource. It then runs the loader with execute() and
 * waits for it with get(). The main looper is idled afterwards so a callback posted there runs
 * before the assertions. delivered records every TrackInfo the listener receives, in order.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {
    private final List<TrackInfo> delivered = new ArrayList<>();
    private final MetadataListener listener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(TrackInfo trackInfo) {
            delivered.add(trackInfo);
        }
    };

    /**
     * Writes 64 zero bytes to song.mp3 and wraps the whole file at offset 0 and length 64. Those
     * three values must match the DataSource keys the tests register, or the shadow returns none
     * of them.
     */
    private AssetFileDescriptor descriptor() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        Files.write(file.toPath(), new byte[64]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    /**
     * get() blocks until the background work has finished. A loader cancelled earlier throws
     * CancellationException there instead of returning a result, and idling the looper then runs
     * anything it posted to the main thread.
     */
    private void run(MetadataLoader loader, AssetFileDescriptor descriptor) throws Exception {
        loader.execute(descriptor);
        try {
            loader.get();
        } catch (java.util.concurrent.CancellationException e) {
            // a cancelled loader has no result
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsReachTheListenerWithAlbumArtistAsFallback() throws Exception {
        AssetFileDescriptor descriptor = descriptor();
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        // Only ALBUMARTIST is set and ARTIST is left out, so "Band" showing up as the artist
        // proves the fallback.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

        run(new MetadataLoader(listener), descriptor);

        TrackInfo info = delivered.get(0);
        // The fields are joined with "|" so one assertion covers all six, and the duration tag
        // "61000" is expected back as 61000.
        assertEquals("Song|Band|Album|1999|61000|Jazz", info.title + "|" + info.artist + "|" + info.album + "|"
                + info.year + "|" + info.duration + "|" + info.genre);
    }

    @Test
    public void unreadableDescriptorGivesEmptyInfo() throws Exception {
        AssetFileDescriptor descriptor = descriptor();
        // An exception registered for this source makes the retriever fail, and the listener must
        // then get the very instance returned by TrackInfo.empty().
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 64),
                new IllegalArgumentException("unreadable"));

        run(new MetadataLoader(listener), descriptor);

        assertSame(TrackInfo.empty(), delivered.get(0));
    }

    @Test
    public void cancelledLoaderCallsNothing() throws Exception {
        MetadataLoader loader = new MetadataLoader(listener);
        // The loader is cancelled before execute(), so the listener must receive nothing.
        loader.cancel(true);

        run(loader, descriptor());

        assertTrue(delivered.isEmpty());
    }
}
