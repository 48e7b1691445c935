package com.mivorio.dev689882.app735469;

/**
 * Shows dialog 2 with only the item's name and description; all track fields are cleared.
 */
final class Radio205952$17 implements Runnable {
    final Radio205952 radio;
    final AudioItem item;

    Radio205952$17(Radio205952 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio205952.access$5000(this.radio);
        // access$5200 runs here before the fields are filled, unlike in the metadata listener.
        Radio205952.access$5200(this.radio);
        this.radio.infoName = this.item.name;
        this.radio.infoTitle = "";
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoExtra = "";
        this.radio.infoDescription = this.item.description;
        Radio205952.access$4800(this.radio);
        this.radio.infoReady = true;
        this.radio.showDialog(2);
    }
}
