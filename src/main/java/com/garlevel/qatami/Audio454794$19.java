package com.garlevel.qatami;

import android.widget.Toast;

final class Audio454794$19 implements Runnable {
	final Audio454794 outer;
	Audio454794$19(Audio454794 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dismisses dialog 3 first; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
