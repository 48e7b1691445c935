/*
 * Soundboard playback service built on AudioService. onStartCommand maps each soundboard intent
 * action to a playback operation, and the get*Action methods return the same strings so matching
 * intents can be built elsewhere. When the media player finishes preparing, onPrepared marks the
 * state as playing and shows a foreground notification. play restarts a sound that is already
 * playing from position 0 before handing the intent to the base class.
 */
package com.mivorio.dev689882.app735469;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent arg0) {
		// Bound clients receive a binder wrapping this service.
		return new AudioBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		// The media player is done preparing, so playback starts.
		setPlaybackState(PlaybackState.Playing);
        
        // The notification text is the track name followed by the localized playing label in
        // parentheses.
        showNotification(getCurrentTrackName() + " ("+ this.getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        // A null intent, or an action matching none of the branches, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev689882.app735469.soundboard.action.PLAY".equals(action)) 
            {
            	play(intent);
            } 
            else if ("com.mivorio.dev689882.app735469.soundboard.action.PAUSE".equals(action)) 
            {
            	this.pause(true);
            } 
            else if ("com.mivorio.dev689882.app735469.soundboard.action.SKIP".equals(action)) 
            {
            	skip();
            } 
            else if ("com.mivorio.dev689882.app735469.soundboard.action.STOP".equals(action)) 
            {
                stop();
            } 
            else if ("com.mivorio.dev689882.app735469.soundboard.action.REWIND".equals(action)) 
            {
                rewind();
            }
            else if ("com.mivorio.dev689882.app735469.soundboard.action.URL".equals(action))
            {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev689882.app735469.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
            	pauseIfPlaying();
            }
            else if ("com.mivorio.dev689882.app735469.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
            	playIfPaused(intent);
            }
        }
        
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // a new start command arrives.
        return START_NOT_STICKY; 
    }

	@Override
	protected final void onPlayStarted() {

	}

	@Override
	protected final void onPlayStopped() {
	
	}

	@Override
	final void play(Intent playIntent) {

        // Rewind the current audio to the start if it is playing
        if(this.playbackState == PlaybackState.Playing && player != null)
        {
            // The seek happens only when the player allows it; otherwise play continues without
            // rewinding.
            if(player.isOperationAllowed(MediaPlayerController.Operation.SEEK_TO))
            {
                player.seekToPosition(0);
            }
        }
		
		// The base class then carries out the playback for the intent.
		super.play(playIntent);
	}
	
	@Override
	final void requestAudioFocus() 
	{
        // No request is made when focus is already granted or no helper exists.
        if (focusState != AudioFocusState.Granted && audioFocusHelper != null)
        {
            // Request audio focus for playback, for an unknown duration
            if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) 
            {
                // The state changes only on a granted request, so after a refusal a later call
                // asks again.
                focusState = AudioFocusState.Granted;
            }
        }
	}
	
	@Override
	public final String getPlayAction() 
	{
		// Must match the string tested for the play branch in onStartCommand; the other action
		// getters pair with their branches in the same way.
		return "com.mivorio.dev689882.app735469.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() 
	{
		return "com.mivorio.dev689882.app735469.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() 
	{
		return "com.mivorio.dev689882.app735469.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() 
	{
		return "com.mivorio.dev689882.app735469.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() 
	{
		return "com.mivorio.dev689882.app735469.soundboard.action.REWIND";
	}

	@Override
	final int getStopType() 
	{
		return 1;
	}
	
	@Override
	final int getPlayerType() 
	{
		return 2;
	}

	@Override
	protected final void onPlayCompleted() {

	}

	@Override
	protected final void loadSource(String source) {
		
	}

	@Override
	protected final void startStream(String source, long startTime) {
		
	}

	@Override
	protected final void onPlayPaused() {
		
	}
}
