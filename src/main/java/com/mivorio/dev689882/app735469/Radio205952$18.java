package com.mivorio.dev689882.app735469;

import android.widget.Toast;

final class Radio205952$18 implements Runnable {
    final Radio205952 radio;

    Radio205952$18(Radio205952 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
