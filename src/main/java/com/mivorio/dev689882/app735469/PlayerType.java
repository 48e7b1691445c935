package com.mivorio.dev689882.app735469;

/**
 * How a track is played by default: the values of the DEFAULT_PLAY_MODE list preference, stored by
 * name.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
