package com.mivorio.dev689882.app735469;

final class Radio205952_MetadataListener implements MetadataListener {
    final Radio205952 radio;
    final AudioItem item;

    Radio205952_MetadataListener(Radio205952 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata still shows the info dialog, with artist and album blanked rather than
        // left stale. A non-empty metadata title replaces the item's title.
        if (trackInfo != null) {
            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                this.radio.trackInfoTitle = trackInfo.title;
            }
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // showingTrackInfo is set only after every info field is filled, before
        // prepareTrackInfo and dialog 2 run.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfo();
        this.radio.showDialog(2);
    }
}
