package com.garlevel.qatami;

/**
 * Download callback that hands loaded data for one item to the activity.
 */
final class Audio451028$16 implements ShoutcastTask.DownloadListener2 {
	final Audio451028 audio;
	final AudioItem item;
	
	Audio451028$16(
		final Audio451028 audio,
		final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final AudioItemData aid) {
		audio.delayedSetAudioItem(item, aid);
	}
	
	@Override
	public final void onResult(
		final String url,
		final int result) {
		// Only result codes -3 and -1 keep the URL.
		if (result == -3
				|| result == -1) {
			// Other result codes leave lastHtml unchanged.
			audio.lastHtml = url;
		}
	}
}
