package com.mivorio.dev689882.app735469;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: open a connection, check its content type, save its body.
 */
final class HttpDownloadUtil {
    private HttpDownloadUtil() {
    }

    interface ProgressCallback {
        /** Called after each block; returning true stops the transfer. */
        boolean onProgress(long bytes);

        void addDownloaded(long bytes);
    }

    /**
     * Opens url with the given Accept header and extra request headers (either may be null).
     * A response of 400 or more throws FileNotFoundException.
     */
    static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
            int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /**
     * True when the response's MIME type, without parameters, is one of unacceptable.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : unacceptable) {
            if (mimeType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to file, telling callback of each block. When callback asks to stop, the
     * partial file is deleted.
     */
    static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        boolean stopped = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                callback.addDownloaded(read);
                if (callback.onProgress(read)) {
                    stopped = true;
                    break;
                }
            }
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }
}
