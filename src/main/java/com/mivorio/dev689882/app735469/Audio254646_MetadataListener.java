package com.mivorio.dev689882.app735469;

// Shows the track info dialog with the tags read from an asset or a local file
final class Audio254646_MetadataListener
 implements MetadataListener {
	
	private final Audio254646 audio;
	private final AudioItem item;
	
	Audio254646_MetadataListener(Audio254646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog
		audio.removeDialog(3);
	    audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With no track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views are updated and showingTrackInfo is set before dialog 2 is shown.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfo();
		audio.showDialog(2);
	}
}
