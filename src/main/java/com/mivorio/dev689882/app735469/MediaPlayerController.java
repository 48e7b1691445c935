/*
 * Mirrors the MediaPlayer's lifecycle state and checks each call against it, skipping calls that
 * the state does not allow. open resets the player and sets a source, prepareAsync moves to
 * PREPARING, and the player's prepared, completion and error callbacks update the state before
 * passing the event on to AudioService. A caller must open, then prepare and wait for onPrepared
 * before start has any effect; pause, stop, seek and the getters are likewise gated by the state.
 */
package com.mivorio.dev689882.app735469;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps a MediaPlayer and follows its state, so that only the operations its state allows are
 * made.
 */
public class MediaPlayerController {
    public enum Operation { PREPARE, START, PAUSE, STOP, SEEK_TO, GET_POSITION, GET_DURATION }

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Only this class updates the state, so calls made on mediaPlayer directly are not reflected
     * here.
     */
    private State state = State.IDLE;

    MediaPlayerController(final AudioService service) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                service.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                service.onPlayerError("Playback error " + what + "/" + extra);
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener.
                return true;
            }
        });
    }

    public boolean isOperationAllowed(Operation operation) {
        switch (operation) {
            case PREPARE:
                // Prepare is allowed from INITIALIZED after open or from STOPPED after stop;
                // PREPARING and PREPARED are excluded, so a second prepare is skipped.
                return state == State.INITIALIZED || state == State.STOPPED;
            case START:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
                // Stop is refused before a source is prepared and after an error, but allowed
                // while PREPARING.
                return state != State.IDLE && state != State.INITIALIZED && state != State.ERROR;
            default:
                // SEEK_TO, GET_POSITION and GET_DURATION share START's states, so they are refused
                // while PREPARING or STOPPED.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
        }
    }

    /** Resets the player and opens a URL or file path. */
    void open(String location) throws IOException {
        mediaPlayer.reset();
        // The state drops to IDLE between reset and setDataSource, so if setDataSource throws, the
        // controller does not stay INITIALIZED.
        state = State.IDLE;
        mediaPlayer.setDataSource(location);
        state = State.INITIALIZED;
    }

    /** Resets the player and opens an asset. */
    void open(AssetFileDescriptor descriptor) throws IOException {
        mediaPlayer.reset();
        state = State.IDLE;
        mediaPlayer.setDataSource(descriptor);
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        if (isOperationAllowed(Operation.PREPARE)) {
            state = State.PREPARING;
            mediaPlayer.prepareAsync();
        }
    }

    void start() {
        if (isOperationAllowed(Operation.START)) {
            // The state changes only after the player call returns, so an exception leaves the
            // previous state.
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (isOperationAllowed(Operation.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (isOperationAllowed(Operation.STOP)) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    public void seekToPosition(int positionMs) {
        if (isOperationAllowed(Operation.SEEK_TO)) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /** The position in ms, or -1 when the player has none. */
    int getPosition() {
        return isOperationAllowed(Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when it is unknown. */
    int getDuration() {
        int duration = isOperationAllowed(Operation.GET_DURATION) ? mediaPlayer.getDuration() : -1;
        // A non-positive duration, for example 0 or the player's own -1, is reported as -1.
        return duration > 0 ? duration : -1;
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    void release() {
        mediaPlayer.release();
        // With IDLE, every guarded operation is refused after release.
        state = State.IDLE;
    }
}
