/*
 * Owns one MediaPlayerController and the Playlist that a bound screen sets. onStartCommand turns
 * each action intent into a play, pause, stop, skip, rewind, URL or conditional call. Every state
 * change goes through setPlaybackState, which mirrors the state into the playlist, drives the
 * player and broadcasts STATE_CHANGED with the current item. playItem opens a source and prepares
 * it asynchronously; onPrepared then starts playback and the foreground notification, and
 * onCompletion asks the playlist what follows. Focus callbacks duck, pause or resume through the
 * autoPlay flag, and protected hooks let subclasses react without changing this flow.
 */
package com.mivorio.dev689882.app735469;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the items of a playlist that the screens hand over, and reports its state through
 * broadcasts. The screens bind it with the START action and drive it with the actions that the
 * action getters return.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, FocusListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum AudioFocusState { Granted, Lost, Ducked }

    private static final String PREFIX = "com.mivorio.dev689882.app735469.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Prefix of every action. onStartCommand compares full strings, so URL, PAUSE_IF_PLAYING and
     * PLAY_IF_PAUSED have no getter and are matched inline.
     */
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** getStopType: a stop also ends the service. */
    static final int STOP_SERVICE = 0;

    /** Which kind of screen owns the player: 0 audio lists, 3 radio. */
    public int playerType;
    /**
     * Starts as Stopped and currentItem starts null, so the first play always goes through
     * playItem.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    MediaPlayerController player;
    /**
     * Starts as Lost so that the first requestAudioFocus really asks the system.
     */
    AudioFocusState focusState = AudioFocusState.Lost;
    AudioFocusHelper audioFocusHelper;
    private Playlist playlist;
    /**
     * The item last opened by playItem. play and onCompletion compare it by reference, not with
     * isSameItem.
     */
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Resume once audio focus comes back; set when focus loss paused the player. */
    private boolean autoPlay;
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds the service weakly, so a client reaches the
        // service through serviceReference.get().
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action. Calling equals on the getter strings is null-safe,
        // so a null action matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            loadUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player so its media resources are freed when the service ends.
        if (player != null) {
            player.release();
            player = null;
        }
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /** STOP_SERVICE, or another value to keep the service after a stop. */
    int getStopType() {
        return STOP_SERVICE;
    }

    int getPlayerType() {
        return playerType;
    }

    /** Takes over the playlist and its repeat mode. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Adopts the playlist's repeat mode but pushes its own playback state into the playlist,
        // so the two agree from here on.
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.playbackState = playbackState;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Also written to the playlist, matching setPlaylist, which reads the mode back from it.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from a file or asset. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isWebLocation();
    }

    /** A prepared track exists. */
    public boolean hasCurrentTrack() {
        return currentItem != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTrackName() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return getCurrentTrackName();
    }

    /** The position in ms, -1 before playback. */
    public int getPosition() {
        // Preparing is not Stopped, so the player is asked for its position even before
        // onPrepared.
        return player != null && playbackState != PlaybackState.Stopped ? player.getPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return player != null && playbackState != PlaybackState.Stopped ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs) {
        // The player decides whether seeking is allowed in its current state; when it is not,
        // nothing is sent.
        if (player != null && player.isOperationAllowed(MediaPlayerController.Operation.SEEK_TO)) {
            player.seekToPosition(positionMs);
            // Receivers get the requested position, not one read back from the player.
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, positionMs);
            sendBroadcast(intent);
        }
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Sets the state, moves the player to it and tells the screens. */
    void setPlaybackState(PlaybackState state) {
        // The playlist keeps the same value, so anything reading the playlist sees the service's
        // state.
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (player != null) {
            if (state == PlaybackState.Playing) {
                // Asked on every move to Playing. The player starts whether or not the focus
                // request succeeds.
                requestAudioFocus();
                player.start();
            } else if (state == PlaybackState.Paused) {
                player.pause();
            } else if (state == PlaybackState.Stopped) {
                player.stop();
            }
        }
        // Sent on every call, including repeats of the same state and calls made while no player
        // exists.
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    void requestAudioFocus() {
        // A failed request leaves focusState unchanged, so the next move to Playing asks again;
        // Ducked also asks again, since it is not Granted.
        if (focusState != AudioFocusState.Granted && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = AudioFocusState.Granted;
        }
    }

    @Override
    public void onFocusGained() {
        focusState = AudioFocusState.Granted;
        if (player != null) {
            // Restores full volume after a duck to 0.2.
            player.setVolume(1f);
        }
        // Resumes only when the pause came from focus loss. The flag is cleared either way, so a
        // later gain does not resume.
        if (autoPlay && isPaused()) {
            setPlaybackState(PlaybackState.Playing);
        }
        autoPlay = false;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Ducking keeps playback going at 20% volume instead of pausing.
        if (canDuck) {
            focusState = AudioFocusState.Ducked;
            if (player != null) {
                player.setVolume(0.2f);
            }
        } else {
            focusState = AudioFocusState.Lost;
            if (isPlaying()) {
                // Passing false keeps autoPlay; it is then set true so that onFocusGained resumes.
                // A user pause in between would clear it again.
                pause(false);
                autoPlay = true;
            }
        }
    }

    /** Plays the TRACK_INDEX item of the playlist, or resumes the current one. */
    void play(Intent playIntent) {
        // playerType is taken even when no playlist is set, and a missing extra keeps the old
        // value.
        playerType = playIntent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // The default -1 means no index was given. An invalid index keeps the playlist's current
        // item, or selects the first one when the playlist has none.
        int index = playIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // When the playlist's item is the same object and playback is paused, the player resumes
        // without reopening. A different item, or the same one after a stop, is reopened. The same
        // item while Playing or Preparing falls through both branches, and nothing happens.
        if (item == currentItem && isPaused()) {
            setPlaybackState(PlaybackState.Playing);
            onPlayStarted();
        } else if (item != currentItem || isStopped()) {
            playItem(item);
        }
    }

    /** Opens the item's source and prepares it; onPrepared starts it. */
    private void playItem(AudioItem item) {
        // Computed before currentItem is overwritten; it decides whether TRACK_CHANGED is sent
        // below.
        boolean changed = item != currentItem;
        currentItem = item;
        if (player == null) {
            player = new MediaPlayerController(this);
        }
        try {
            if (item.isAsset()) {
                // Asset locations are relative to the playlist folder. For example, folder "music"
                // and location "a.mp3" open "music/a.mp3"; with no folder, the location is used as
                // is.
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.location : item.location);
                player.open(descriptor);
                loadSource(item.location);
            } else {
                player.open(item.location);
                // Web addresses go to the startStream hook with the open time, and other paths go
                // to loadSource.
                if (item.isWebLocation()) {
                    startStream(item.location, System.currentTimeMillis());
                } else {
                    loadSource(item.location);
                }
            }
        } catch (IOException | RuntimeException e) {
            onPlayerError(e.getMessage() != null ? e.getMessage() : getString(R.string.audio_error_unplayable));
            return;
        }
        // Sent before the Preparing state, so screens learn of the new track and its title first.
        if (changed) {
            sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            sendBroadcast(text);
        }
        setPlaybackState(PlaybackState.Preparing);
        // Asynchronous: playback begins in onPrepared, not here.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state moves to Playing before the notification is built, so setOngoing sees Playing
        // and the notification cannot be swiped away.
        setPlaybackState(PlaybackState.Playing);
        onPlayStarted();
        showNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        // startForeground reuses the notification that showNotification has just built.
        startForegroundNotification();
    }

    /** The track ended: the playlist's repeat rules choose what plays next. */
    void onCompletion() {
        onPlayCompleted();
        AudioItem finished = currentItem;
        // The AUTOMATIC advance applies the playlist's rules. When next returns false, stop()
        // runs, which also ends the service while getStopType is STOP_SERVICE.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            AudioItem next = playlist.getCurrentItem();
            // When next selects the same object again, for example when one track repeats, the
            // player is restarted through setPlaybackState rather than reopened.
            if (next == finished) {
                setPlaybackState(PlaybackState.Playing);
            } else {
                playItem(next);
            }
        } else {
            stop();
        }
    }

    void onPlayerError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
        // The error goes out before the Stopped state broadcast.
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
    }

    /** Pauses; a pause asked for by the user cancels a resume that focus would bring. */
    void pause(boolean byUser) {
        if (byUser) {
            autoPlay = false;
        }
        // Only a playing player is paused. When Preparing or already Paused, nothing changes and
        // the notification stays as it is, though a user pause still cleared autoPlay.
        if (isPlaying()) {
            setPlaybackState(PlaybackState.Paused);
            onPlayPaused();
            // Built after the state has become Paused, so setOngoing(false) lets the user dismiss
            // the notification.
            showNotification(getCurrentTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    void stop() {
        // A repeated stop skips the state change and the hook, but it still drops the foreground
        // notification and ends the service.
        if (!isStopped()) {
            setPlaybackState(PlaybackState.Stopped);
            onPlayStopped();
        }
        stopForeground(true);
        if (getStopType() == STOP_SERVICE) {
            stopSelf();
        }
    }

    /** Next track of the playlist. */
    void skip() {
        // A MANUAL advance; when next returns false, nothing changes.
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Previous track of the playlist; at its start, the current track from its beginning. */
    void rewind() {
        if (playlist == null) {
            return;
        }
        // When previous returns false, seekTo(0) restarts the current track, provided the player
        // allows seeking.
        if (playlist.previous()) {
            playItem(playlist.getCurrentItem());
        } else {
            seekTo(0);
        }
    }

    /** Plays the FROM_URI address on its own, outside any playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (url != null && url.length() > 0) {
            // The URL doubles as the title, and an http(s) address goes through startStream. The
            // playlist is left untouched, so a later PLAY reopens the playlist's item, because it
            // is a different object.
            playItem(new AudioItem(url, url, null, AudioItem.TrackType.STREAM));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            // pause(true) also clears autoPlay, so focus regained later does not resume.
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // Goes through play, so a TRACK_INDEX in the intent can switch to another item instead
            // of resuming.
            play(intent);
        }
    }

    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and creating the same channel again on
        // each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(isPlaying())
                .build();
        // Reusing the same id replaces the previous notification instead of adding another.
        manager.notify(NOTIFICATION_ID, notification);
    }

    void startForegroundNotification() {
        // Does nothing until showNotification has built a notification; onPrepared always builds
        // one first.
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /** Hook: playback started or resumed. */
    protected void onPlayStarted() {
    }

    /** Hook: playback stopped. */
    protected void onPlayStopped() {
    }

    /** Hook: a track played to its end. */
    protected void onPlayCompleted() {
    }

    /** Hook: playback paused. */
    protected void onPlayPaused() {
    }

    /** Hook: a file or asset source was opened. */
    protected void loadSource(String source) {
    }

    /** Hook: a network stream was opened at startTime. */
    protected void startStream(String source, long startTime) {
    }
}
