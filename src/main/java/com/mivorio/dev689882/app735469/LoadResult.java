package com.mivorio.dev689882.app735469;

/**
 * A stream server's status: online or not, listeners, bitrate and the song on air.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    /** 0 = offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** Nothing was found; compared by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
