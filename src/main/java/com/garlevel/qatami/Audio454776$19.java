package com.garlevel.qatami;

import android.widget.Toast;

final class Audio454776$19 implements Runnable {
    final Audio454776 this$0;

    Audio454776$19(final Audio454776 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
