/*
 * Reads the title, artist, album and year tags with MediaMetadataRetriever on a background thread,
 * from a local path or an http(s) URL. It then hands the TrackInfo to the listener on the main
 * thread unless the task was cancelled or has no listener. Only the first argument is used.
 */
package com.mivorio.dev689882.app735469;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or of a web address. Run as execute(location).
 */
public class LocalInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final MetadataListener listener;

    public LocalInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String location = locations[0];
            // Web addresses use the overload that takes a header map, here an empty one; anything
            // else is opened as a path.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return new TrackInfo.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // Any runtime failure, such as a source the retriever rejects, gives TrackInfo.empty()
            // rather than null.
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // Runs in every case, so the retriever is released even after a failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(result);
        }
    }
}
