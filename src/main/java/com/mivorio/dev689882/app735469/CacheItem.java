package com.mivorio.dev689882.app735469;

/**
 * One entry of the download cache: where its file is stored, whether it has been downloaded, its
 * state and a saved playback position.
 */
public class CacheItem {
    public enum CacheItemType {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The local path of the cached file. */
    public String filePath = "";
    /** The saved playback position in ms. */
    public int position;
    /** The file has been downloaded. */
    public boolean downloaded;
    public CacheItemType type = CacheItemType.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
