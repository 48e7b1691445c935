package com.mivorio.dev689882.app735469;

/**
 * Receives the tags that a track-info task read; the argument may be null or TrackInfo.empty().
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackInfo trackInfo);
}
