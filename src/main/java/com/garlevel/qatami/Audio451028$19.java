package com.garlevel.qatami;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and leaves the track info fields untouched.
 */
final class Audio451028$19 implements Runnable {
	final Audio451028 audio;
	
	Audio451028$19(final Audio451028 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Notify user of failure.
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
