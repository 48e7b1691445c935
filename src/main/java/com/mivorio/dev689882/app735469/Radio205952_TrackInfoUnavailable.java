/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev689882.app735469;

import android.widget.Toast;

final class Radio205952_TrackInfoUnavailable implements Runnable {
    final Radio205952 radio;

    Radio205952_TrackInfoUnavailable(Radio205952 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
