package com.garlevel.qatami;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist with a MediaPlayer.
 */
public class AudioService extends Service {

    /** Stored and sent by name(): the constants must keep their names. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /** Called by a playlist manager on its worker thread after a fresh load. */
    static void onPlaylistLoaded(final Playlist loaded) {
    }

    /** Called by a playlist manager on its worker thread with the list an expansion replaces. */
    static void onPlaylistExpanded(final Playlist previous) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
