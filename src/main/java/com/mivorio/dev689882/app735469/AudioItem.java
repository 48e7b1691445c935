package com.mivorio.dev689882.app735469;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track or station of a playlist. Its type comes from the screen's track_types array.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    /** The kinds of entry named by the track_types arrays. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file on the web, which may be downloaded or cached. */
        WEB,
        /** An on-demand stream on the web, played while it arrives. */
        STREAM,
        /** A live stream, such as a radio station. */
        LIVE,
        /** A podcast feed, replaced by its episodes when the playlist is expanded. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType parse(String name) {
            return name == null || name.trim().isEmpty() ? FILE : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** A file path, asset path or URL. */
    public String location;
    public TrackType type;

    public AudioItem(String location, String title, String description, TrackType type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The location is an http(s) address. */
    boolean isWebLocation() {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    /** The location is a web address worth adding to a shared text. */
    public boolean hasShareableLink() {
        return isWebLocation() && type != TrackType.ASSET && type != TrackType.FILE;
    }

    /** An HTTP file that may be downloaded or cached. */
    public boolean isDownloadable() {
        return type == TrackType.WEB && isWebLocation();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same location and title; false for null and for empty(). */
    public boolean isSameItem(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && location != null
                && location.equals(other.location) && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameItem(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
                    TrackType.parse(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
