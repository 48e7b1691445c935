package com.mivorio.dev689882.app735469;

final class Radio205952$16 implements MetadataListener {
    final Radio205952 radio;
    final AudioItem item;

    Radio205952$16(Radio205952 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(Metadata t) {
        this.radio.removeDialog(3);
        Radio205952.access$5000(this.radio);
        this.radio.infoName = this.item.name;
        // Null metadata still shows the info dialog, with title, artist and album blanked rather
        // than left stale.
        if (t != null) {
            this.radio.infoTitle = t.title;
            this.radio.infoArtist = t.artist;
            this.radio.infoAlbum = t.album;
        } else {
            this.radio.infoTitle = "";
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
        }
        this.radio.infoExtra = "";
        this.radio.infoDescription = this.item.description;
        Radio205952.access$4800(this.radio);
        // infoReady is set only after every info field is filled, before access$5200 and dialog 2
        // run.
        this.radio.infoReady = true;
        Radio205952.access$5200(this.radio);
        this.radio.showDialog(2);
    }
}
