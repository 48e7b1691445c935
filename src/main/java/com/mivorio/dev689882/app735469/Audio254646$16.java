package com.mivorio.dev689882.app735469;

// Anonymous class for resolver listener
final class Audio254646$16
implements StreamResolver.ResolverListener {

	private final Audio254646 audio;
	private final AudioItem item;
	
	Audio254646$16(Audio254646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult track) {
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message in lastBadHtml. All other codes are ignored.
		switch (code) {
			case -3:
			case -1: {
				audio.lastBadHtml = message;
				break;
			}
		}
	}
	
}
