/*
 * Fills Radio205952's track-info fields from the AudioItem alone: title and description are set,
 * and artist, album and shoutcast are left blank. Dialog 3 is removed first, and dialog 2 is shown
 * at the end.
 */
package com.mivorio.dev689882.app735469;

final class Radio205952_TrackInfoFallback implements Runnable {
    final Radio205952 radio;
    final AudioItem item;

    Radio205952_TrackInfoFallback(Radio205952 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // prepareTrackInfo runs here before the fields are filled, unlike in the metadata
        // listener.
        this.radio.prepareTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // The flag is set after the views are updated and before dialog 2 is shown.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
