/*
 * Runs as an AsyncTask. doInBackground takes the first URL, fetches /7.html on the same server,
 * strips the tags and parses the comma list into a LoadResult; failures are stored in errorCode
 * instead of being thrown. onPostExecute then reports that code, if any, and the result on the
 * main thread. url and errorCode carry state between the two phases, and an AsyncTask executes
 * only once, so one instance serves one lookup. Nothing is reported after cancel or without a
 * listener.
 */
package com.mivorio.dev689882.app735469;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status of a stream's Shoutcast server, its 7.html page: "current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate, song title". Run as execute(url).
 */
public class StreamResolver extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask {
    public interface ResolverListener {
        /** The status found, or LoadResult.empty(). */
        void onLoaded(LoadResult result);

        /** The status page of url could not be read (-1) or was no status page (-3). */
        void onError(String url, int code);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final ResolverListener listener;
    private String url;
    /**
     * Stays 0 on success; set on failure in doInBackground and read later by onPostExecute.
     */
    private int errorCode;

    public StreamResolver(ResolverListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s limits for connect and read let a silent server end in ERROR_UNREACHABLE
            // instead of blocking the task.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Cancelling stops the read early; the partial body is still decoded and parsed.
                for (int read = in.read(buffer); read != -1 && !isCancelled(); read = in.read(buffer)) {
                    body.write(buffer, 0, read);
                }
                page = body.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            errorCode = ERROR_UNREACHABLE;
            return LoadResult.empty();
        }
        // The limit of 7 keeps commas in the song title inside the last field:
        // "<body>5,1,9,100,7,128,A, B</body>" gives fields[6] = "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            LoadResult result = new LoadResult();
            // Fewer than six fields, or a non-numeric one among them, throws and yields
            // ERROR_NOT_A_STATUS_PAGE.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // With exactly six fields the song title is "".
            result.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = ERROR_NOT_A_STATUS_PAGE;
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (isCancelled() || listener == null) {
            return;
        }
        // onError comes first and onLoaded still follows with the empty result, so a failing
        // lookup produces both calls.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onLoaded(result);
    }
}
