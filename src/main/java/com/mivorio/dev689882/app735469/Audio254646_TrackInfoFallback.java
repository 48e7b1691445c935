package com.mivorio.dev689882.app735469;

// Shows the track info dialog with only the item's own title and description
final class Audio254646_TrackInfoFallback
implements Runnable {
	
	private final Audio254646 audio;
	private final AudioItem item;
	
	Audio254646_TrackInfoFallback(Audio254646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
		// This fallback shows only the item's title and description. prepareTrackInfo runs here
		// before the fields are filled.
		audio.clearTrackInfo();
		audio.prepareTrackInfo();
		audio.trackInfoTitle = item.title;		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
