package com.mivorio.dev689882.app735469;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio254646_TrackInfoUnavailable
implements Runnable {
	
	private final Audio254646 audio;
	
	Audio254646_TrackInfoUnavailable(Audio254646 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed first so it does not stay on screen behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
