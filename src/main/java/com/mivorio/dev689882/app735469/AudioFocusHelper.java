package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.media.AudioManager;

/**
 * Helper class to request audio focus and forward focus changes to a listener.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager audioManager;

    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Requests audio focus.
     *
     * @param focusDirection - A duration hint for how long the application expects to hold focus. See {@link AudioManager} states.
     * @return True if the focus was granted.
     */
    public boolean requestFocus(int focusDirection) {
        // This object is registered as the change listener, so later focus changes for
        // STREAM_MUSIC arrive in onAudioFocusChange.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                focusDirection
        );
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Without a listener, focus changes are ignored.
        if (listener == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            // Permanent and transient losses both report false; only CAN_DUCK reports true. Any
            // other focus code, including transient gains, falls through the switch with no
            // callback.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
        }
    }


}
