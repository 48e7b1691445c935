/*
 * Holds a track's tags as public, mutable strings. Builder fills one fresh instance through
 * chained setters, and build returns that same instance rather than a copy, so setters called
 * after build still change it. empty() gives every caller the same all-null instance, so a write
 * to its fields is seen by all of them.
 */
package com.mivorio.dev689882.app735469;

/**
 * The tags of a track: title, artist, album, year, duration and genre, each null when unknown.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String duration;
    public String genre;

    public static TrackInfo empty() {
        return EMPTY;
    }

    public static class Builder {
        private final TrackInfo info = new TrackInfo();

        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            info.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            info.album = album;
            return this;
        }

        public Builder setYear(String year) {
            info.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            info.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            info.genre = genre;
            return this;
        }

        public TrackInfo build() {
            return info;
        }
    }
}
