package com.garlevel.qatami;

/**
 * Path without remote info: only title and description are known, and the other fields are blanked
 * before dialog 2 is shown.
 */
final class Audio451028$18 implements Runnable {
	final Audio451028 audio;
	final AudioItem item;
	
	Audio451028$18(
		final Audio451028 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackId3Map();
		audio.cleanupPlaylistGroup();
		// Show known, "local-only" information:
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.internalRestoreTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
