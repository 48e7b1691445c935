package com.mivorio.dev689882.app735469;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on its worker thread and reports
 * progress, completion, cancellation and errors through broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by cancel requests and onDestroy, and read on the worker thread after
     * the download, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread for each request and read on the main thread to match a cancel
     * request against the download in progress.
     */
    private volatile String fromUri;
    DownloadProgressCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved or already existing file. Returns null when a parameter is null or an
     * IOException occurred, and in the IOException case an error broadcast has already been sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptable, boolean overwrite) {
        if(fromUri == null || toPath == null)
            return null;

        WifiManager.WifiLock wifiLock = null;

        try {
            File toFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, so the broadcast paths
            // name the actual file.
            if (toFile.isDirectory()) {
                // Use the Urls file name
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null)
                    toFile = new File(toFile, fileName);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // With overwrite off, an existing file is returned without any network access or
            // DOWNLOADING broadcast.
            if(!overwrite && toFile.exists())
                return toFile;

            WifiManager wifiService = (WifiManager)getSystemService(WIFI_SERVICE);
            wifiLock = wifiService.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");

            if(wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring throws, the download goes ahead without the lock.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String finalPath = toFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Extras.FROM_URI, fromUri);
            intent.putExtra(Extras.TO_PATH, finalPath);
            sendBroadcast(intent);

            // Kept in a field so cancel requests and onDestroy, on the main thread, can flag the
            // running callback.
            progressCallback = new DownloadProgressCallback(fromUri);
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloadUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below, with an error broadcast and a null result.
                if (unacceptable != null && HttpDownloadUtil.hasUnacceptableContentType(connection, unacceptable)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloadUtil.saveToFile(connection, toFile, progressCallback);
            }
            // onHandleIntent checks cancelled before treating this file as downloaded.
            return toFile;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            sendError(fromUri, ioe.getMessage());
        }
        finally {
            // isHeld covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    private void sendCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(Extras.FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, fromUri);
        intent.putExtra(Extras.ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so a transfer still in progress stops
        // sending progress broadcasts.
        cancelled = true;
        if(progressCallback != null) progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy is not a download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(Extras.FROM_URI);
        String toPath = intent.getStringExtra(Extras.TO_PATH);
        String acceptHeader = intent.getStringExtra(Extras.ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, true);

        if(fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptable, overwrite);
        // Cancellation wins over a returned file, so a cancelled download never also broadcasts
        // DOWNLOADED.
        if(cancelled)
            sendCancelled(fromUri);
        else if(downloaded != null) {
            boolean autoplay = intent.getBooleanExtra(Extras.AUTOPLAY, false);

            String url = fromUri;
            String filePath = downloaded.getAbsolutePath();

            Intent outgoing = new Intent();
            outgoing.setAction(ACTION_DOWNLOADED);
            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
            outgoing.putExtra(Extras.FROM_URI, url);
            outgoing.putExtra(Extras.TO_PATH, filePath);
            outgoing.putExtra(Extras.AUTOPLAY, autoplay);
            sendBroadcast(outgoing);
        }
    }

    /**
     * Runs on the main thread, unlike onHandleIntent, so a cancel is seen while a download is
     * still running. The cancel intent is still handed to super and queued like any other, and
     * onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_CANCEL)) {
                // Null cancels whatever is running. An empty string matches no download and
                // cancels nothing.
                String fromUri = intent.getStringExtra(Extras.FROM_URI);
                // If fromUri wasn't specified, then just cancel the download that is in progress.
                // Otherwise, only cancel it if it is for the same url
                if (fromUri == null || (fromUri.length() > 0
                        && fromUri.equals(this.fromUri))) {
                    cancelled = true;
                    if(progressCallback != null)
                        progressCallback.cancelled = true;
                    // Reports the URI held by the service, which is null until a request has been
                    // handled.
                    sendCancelled(this.fromUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_DOWNLOADED = "com.mivorio.dev689882.app735469.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev689882.app735469.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_ERROR = "com.mivorio.dev689882.app735469.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "com.mivorio.dev689882.app735469.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCEL = "com.mivorio.dev689882.app735469.FileDownloader.action.CANCEL";
    public static final String ACTION_CANCELLED = "com.mivorio.dev689882.app735469.FileDownloader.broadcast.CANCELLED";

    public static class Extras {
        /*
         * Incoming
         */

        /**
         * The Url to get the file from.
         *
         * This parameter is required
         */
        public static final String FROM_URI = "com.mivorio.dev689882.app735469.extra.FROM_URI";

        /**
         * The local path to save the file to. This can either be the full
         * absolute path, including file name, or just the path.
         *
         * This parameter is required
         */
        public static final String TO_PATH = "com.mivorio.dev689882.app735469.extra.TO_PATH";

        /**
         * The accept header value used when opening the connection.
         */
        public static final String ACCEPT_HEADER = "com.mivorio.dev689882.app735469.extra.ACCEPT_HEADER";

        /**
         * MIME types the downloaded content must not have. A rejected
         * download is reported as an error.
         */
        public static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev689882.app735469.extra.UNACCEPTABLE_MIME_TYPES";

        /**
         * If false, an existing file is not downloaded again and is reported
         * with ACTION_DOWNLOADED as if it had just been downloaded.
         *
         * This is true by default.
         */
        public static final String OVERWRITE = "com.mivorio.dev689882.app735469.extra.OVERWRITE";

        /*
         * Outgoing
         */
        public static final String PROGRESS_BYTES = "com.mivorio.dev689882.app735469.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.mivorio.dev689882.app735469.extra.TOTAL_BYTES";
        public static final String ERROR_MESSAGE = "com.mivorio.dev689882.app735469.extra.ERROR_MESSAGE";
        public static final String AUTOPLAY = "com.mivorio.dev689882.app735469.extra.AUTOPLAY";
    }

    /**
     * Sums the bytes passed to addDownloaded and reports that sum as TOTAL_BYTES with each
     * progress call. For example, after addDownloaded(4096) twice, TOTAL_BYTES is 8192.
     */
    private final class DownloadProgressCallback implements HttpDownloadUtil.ProgressCallback {
        private long downloaded;
        private String fromUri;
        // Set on the main thread and read by the transfer loop on the worker thread.
        volatile boolean cancelled;

        DownloadProgressCallback(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled)
                FileDownloader.this.sendProgress(fromUri, progressBytes, downloaded);
            // Once cancelled is set, no more progress broadcasts go out and every call returns
            // true.
            return cancelled;
        }

        @Override
        public final void addDownloaded(long bytes) {
            downloaded += bytes;
        }
    }

    private void sendProgress(String url, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, url);
        intent.putExtra(Extras.PROGRESS_BYTES, progressBytes);
        intent.putExtra(Extras.TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }
}
