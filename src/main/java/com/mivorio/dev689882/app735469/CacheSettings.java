package com.mivorio.dev689882.app735469;

import android.os.Environment;

import java.io.File;

/**
 * The download cache's settings: whether cached files are kept and played, whether queued items
 * are downloaded, and where the files go.
 */
final class CacheSettings {
    /** Keep downloaded files and play them instead of streaming. */
    static boolean cacheOnPlay = true;
    /** Download items that were queued. */
    static boolean cacheOnQueue = true;

    private CacheSettings() {
    }

    /** The cache lives on external storage, which must be mounted. */
    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean cacheOnPlay() {
        return cacheOnPlay;
    }

    static boolean cacheOnQueue() {
        return cacheOnQueue;
    }

    static String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev689882.app735469/cache/audio").getPath();
    }
}
