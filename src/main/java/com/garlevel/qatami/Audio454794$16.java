package com.garlevel.qatami;

final class Audio454794$16 implements ShoutcastTask.DownloadListener2 {
	final Audio454794 outer;
	final AudioItem item;
	Audio454794$16(Audio454794 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDataLoaded(AudioItemData audioItemData) {
		Audio454794.access$3300(this.outer, this.item, audioItemData);
	}

	@Override
	public final void onDownloadFailed(String html, int status) {
		// Only statuses -1 and -3 keep the response body in lastBadHtml; other failures are
		// ignored here.
		switch (status) {
			case -1:
			case -3:
				this.outer.lastBadHtml = html;
				break;
		}
	}
}
