package com.garlevel.qatami;

final class Audio454794$18 implements Runnable {
	final Audio454794 outer;
	final AudioItem item;
	Audio454794$18(Audio454794 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fills track info from the item alone, with artist, album, year and shoutcast empty, then
	 * shows dialog 2.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio454794.access$5300(this.outer);
		Audio454794.access$5500(this.outer);

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		Audio454794.access$5100(this.outer);

		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
