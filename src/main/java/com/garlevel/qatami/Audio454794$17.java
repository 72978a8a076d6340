package com.garlevel.qatami;

final class Audio454794$17 implements InfoCallback {
	final Audio454794 outer;
	final AudioItem item;
	Audio454794$17(Audio454794 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Missing info leaves artist, album and year as empty strings. Title and description always
	 * come from the item, and dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.outer.removeDialog(3);

		Audio454794.access$5300(this.outer);

		this.outer.trackInfoTitle = this.item.title;

			if (info != null) {
				this.outer.trackInfoArtist = info.artist;
				this.outer.trackInfoAlbum = info.album;
				this.outer.trackInfoYear = info.year;
			} else {
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoYear = "";
			}

			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;

			Audio454794.access$5100(this.outer);

			this.outer.showingTrackInfo = true;

		Audio454794.access$5500(this.outer);

		this.outer.showDialog(2);
	}
}
