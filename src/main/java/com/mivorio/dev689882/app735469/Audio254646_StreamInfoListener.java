package com.mivorio.dev689882.app735469;

// Shows the status that the stream lookup found, and remembers a stream whose status page failed
final class Audio254646_StreamInfoListener
implements StreamResolver.ResolverListener {

	private final Audio254646 audio;
	private final AudioItem item;
	
	Audio254646_StreamInfoListener(Audio254646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult track) {
		audio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int code) {
		// Only an unreachable page or one that is no status page records the url in lastBadUrl.
		// All other codes are ignored.
		switch (code) {
			case StreamResolver.ERROR_NOT_A_STATUS_PAGE:
			case StreamResolver.ERROR_UNREACHABLE: {
				audio.lastBadUrl = url;
				break;
			}
		}
	}
	
}
