package com.garlevel.qatami;

/**
 * Track info callback: closes dialog 3, fills every track info field, then shows dialog 2.
 */
final class Audio451028$17 implements InfoCallback {
	final Audio451028 audio;
	final AudioItem item;
	
	Audio451028$17(
		final Audio451028 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackId3Map();
		audio.trackInfoTitle = item.title;
		// If successful info will be non-null:
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			// It will stay all blank
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Every field is assigned before this call and before showDialog(2), so nothing from a
		// previous track remains.
		audio.internalRestoreTrackInfo();
		audio.showingTrackInfo = true;
		audio.cleanupPlaylistGroup();
		audio.showDialog(2);
	}
}
