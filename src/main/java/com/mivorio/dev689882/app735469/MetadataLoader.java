/*
 * Reads tag metadata from an asset file off the main thread and hands it to a listener as a
 * TrackInfo. doInBackground runs the extraction with MediaMetadataRetriever. onPostExecute passes
 * the result on unless the task was cancelled, and onCancelled drops the listener so a cancelled
 * task does not call it.
 */
package com.mivorio.dev689882.app735469;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

    private MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }


    private static TrackInfo extractMetadata(AssetFileDescriptor... fileDescriptor) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; a null one goes straight to an empty TrackInfo.
        if (fileDescriptor[0] != null) {
            try {
                // Offset and length limit reading to the asset's byte range within the descriptor.
                mediaMetadataRetriever.setDataSource(fileDescriptor[0].getFileDescriptor(), fileDescriptor[0].getStartOffset(), fileDescriptor[0].getLength());
                // Artist falls back to the album-artist tag when the artist tag is missing; other
                // fields stay null when their tag is absent.
                return new TrackInfo.Builder()
                        .setTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(
                        mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                                )
                        .setAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException re) {
                // A source the retriever rejects is logged and falls through to the empty
                // TrackInfo.
                re.printStackTrace();
            } finally {
                try {
                    // Runs after success or failure, freeing the retriever before the result is
                    // returned.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();


    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fileDescriptor) {
        return extractMetadata(fileDescriptor);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Both are checked because onCancelled clears the listener.
        if (isCancelled() || listener == null) {
            return;
        }
        listener.onMetadataLoaded(result);
    }
}
