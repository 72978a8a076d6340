/*
 * Runs one MediaPlayer for the current Playlist and keeps its state, playlist.state and the
 * screens' broadcasts in step through setState. PLAY picks a track through play, or first has the
 * list's manager load it through waitForPlaylist when a load intent names a list the service does
 * not hold. NEXT, PREVIOUS and completion move the list and call startTrack, which replaces the
 * player, prepares it asynchronously and leaves onPrepared to start playback. Manager threads hand
 * in fresh lists through onPlaylistLoaded, which reaches the static instance on the main thread.
 * Errors stop playback and send an ERROR broadcast.
 */
package com.garlevel.qatami;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: asset entries (relative to the list's
 * folder), files and web addresses. Screens bind to it for its state and start it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local broadcasts. Repeat and
 * shuffle follow the list's own modes. A notification shows while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /** Stored and sent by name(): the constants must keep their names. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * These actions are the contract with whoever starts the service; onStartCommand matches them
     * exactly.
     */
    static final String ACTION_START = "com.garlevel.qatami.audio.action.START";
    static final String ACTION_PLAY = "com.garlevel.qatami.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.garlevel.qatami.audio.action.PAUSE";
    static final String ACTION_STOP = "com.garlevel.qatami.audio.action.STOP";
    static final String ACTION_NEXT = "com.garlevel.qatami.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.garlevel.qatami.audio.action.PREVIOUS";

    /**
     * Extras read from PLAY and START intents or written into the broadcasts below.
     */
    static final String EXTRA_TRACK_INDEX = "com.garlevel.qatami.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.garlevel.qatami.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.garlevel.qatami.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.garlevel.qatami.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.garlevel.qatami.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garlevel.qatami.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.garlevel.qatami.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.garlevel.qatami.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.garlevel.qatami.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.garlevel.qatami.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them, and only
     * when their filter lists CATEGORY_DEFAULT.
     */
    static final String BROADCAST_STATE_CHANGED = "com.garlevel.qatami.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.garlevel.qatami.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.garlevel.qatami.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.garlevel.qatami.broadcast.ERROR";

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "playback";
    /**
     * One id serves startForeground, the notify in pause and the cancel in stop, so all three act
     * on the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the managers' static hooks. Touched on the main thread only. */
    private static AudioService instance;

    /** A seek asked for while the track prepares; applied once it is ready. */
    int pendingSeekPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private String nowPlayingText = "";
    /**
     * Sent in every STATE_CHANGED broadcast; PLAY and START update it, and a missing extra keeps
     * the old value.
     */
    private int playerType;
    /** Resume when audio focus comes back after a short loss that paused playback. */
    private boolean resumePlayback;
    /**
     * Set for each track from hasExternalLink, so only http and https addresses count.
     */
    private boolean streaming;

    /** A PLAY for a list that is still being loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * -1 means the list's current track, as play reads it.
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver pendingReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager on its worker thread after a fresh load. A PLAY waiting for
     * that list starts; a list with the same id that the service holds is replaced by the loaded
     * one, keeping the track it is on.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper moves the call off the manager's worker thread, so instance
        // and the pending fields are touched on the main thread only; if the service is gone by
        // the time the post runs, instance is null and the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the list that an expansion built. It
     * is taken like a fresh load: a list with the same id is replaced, keeping the track it is on.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        // Takes exactly the same path as a fresh load.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that hooks posted by managers find this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The pending receiver is unregistered first so a late manager broadcast cannot reach a
        // destroyed service.
        clearPending();
        releasePlayer();
        // Sends a final STATE_CHANGED with Stopped so bound screens stop showing playback.
        setState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        // Cleared only while it still points at this object, so a newer instance keeps its hook.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load path needs a list id, a load intent, and a held list that is missing or
            // different; e.g. PLAY for id "A" while "A" is already held plays from the held list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, nothing changes here and the current track goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_START.equals(action)) {
            // START only records the player type; nothing plays until a PLAY arrives.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // START_NOT_STICKY: a service killed by the system is not recreated just to get a null
        // intent.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; the track now playing goes on until another is asked for. */
    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The list takes over the service's state at once, so a reader of playlist.state sees
            // the current one.
            playlist.state = state;
        }
    }

    void setResumePlayback(final boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /** Position in the track in ms, or -1 when no track is loaded. */
    int getPosition() {
        // Playing and Paused are reached only through resume after onPrepared, so the player
        // exists and is prepared; while it prepares, its position and length are not yet valid.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in ms, or -1 when it is not known. */
    int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes from the network rather than from a file or asset. */
    boolean isStreaming() {
        // streaming is not reset on stop, so the state check hides it once stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // The list's mode wins; the service's own field answers only while no list is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Seeks the loaded track; while it prepares, the seek waits until it is ready. */
    void seekTo(final int position) {
        // POSITION_CHANGED carries the requested position, not one read back from the player.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else if (state == PlaybackState.Preparing) {
            // Kept until onPrepared; releasePlayer resets it, so a seek asked for before a track
            // change is dropped.
            pendingSeekPosition = position;
        }
    }

    /**
     * Plays the track at index (-1: the list's current one, else the first). The track already
     * loaded goes on: resumed when paused, left alone while it plays or prepares.
     */
    private void play(final int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.audio_error_no_track));
            return;
        }
        // For -1, a valid current index of 3 plays track 3; an invalid current index falls back to
        // track 0.
        int trackIndex = index;
        if (trackIndex == -1) {
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            sendError(getString(R.string.audio_error_no_track));
            return;
        }
        // The index is set even when the same track goes on, so the list points at what plays.
        playlist.setCurrentIndex(trackIndex);
        // areSame compares type and uri; a PLAY for the loaded track only resumes a pause and
        // leaves Preparing or Playing alone.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(final AudioItem item) {
        // The old player is released first so only one MediaPlayer exists; this also clears a
        // pending seek.
        releasePlayer();
        currentItem = item;
        streaming = item.hasExternalLink();
        // An empty or null title falls back to the uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the source is opened, so a failure below goes through failed and
        // stop and ends in Stopped.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the list's folder: folder "songs" with uri "a.mp3"
                // opens "songs/a.mp3"; with no folder the uri is used as it is.
                final String folder = playlist == null ? null : playlist.folder;
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The finally closes the descriptor even when setDataSource throws.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (final IOException e) {
            // An IOException from opening or setting the source ends in failed, which stops and
            // reports the track.
            Log.w(TAG, item.uri + ": " + e);
            failed();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // A callback from a player that is no longer the current one is ignored.
        if (mediaPlayer != player) {
            return;
        }
        // Only a positive position is applied; 0 starts from the beginning anyway.
        if (pendingSeekPosition > 0) {
            player.seekTo(pendingSeekPosition);
            pendingSeekPosition = 0;
        }
        resume();
    }

    /** Goes on by the list's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // When the list cannot advance, stop ends playback and also stops the service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        Log.w(TAG, "player error " + what + "/" + extra);
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Regaining focus resumes only a pause that a transient loss caused; the flag is cleared
        // either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumePlayback && state == PlaybackState.Paused) {
                resume();
            }
            resumePlayback = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            // A permanent loss pauses for good; transient losses, including those that allow
            // ducking, set the flag to resume on regain.
            resumePlayback = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume() {
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The service is the focus listener, so later losses arrive in onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // The playing notification puts the service in the foreground while sound plays.
        startForeground(NOTIFICATION_ID, notification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // stopForeground(false) keeps the notification, which is then redrawn with the pause
            // icon and made dismissible.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification());
        } else if (state == PlaybackState.Preparing) {
            // While preparing there is nothing to pause yet, so the track is stopped instead.
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        abandonFocus();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void failed() {
        final AudioItem item = currentItem;
        stop();
        // The message names the track by title, or by uri when the title is null.
        sendError(getString(R.string.audio_error_cannot_play, item.title != null ? item.title : item.uri));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset here so a seek meant for the old track never lands on the next one.
        pendingSeekPosition = 0;
    }

    private void abandonFocus() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    /**
     * Asks the list's manager to load it (its LOAD intent came with the PLAY) and plays the track
     * once onPlaylistLoaded hands it over. Meanwhile the title sent with the PLAY is shown; the
     * manager's PLAYLIST_NOT_LOADED or ERROR broadcast drops the wait.
     */
    private void waitForPlaylist(final String playlistId, final int index, final String title, final String managerPrefix,
            final PendingIntent loadIntent) {
        // Any earlier wait is dropped; only one list is awaited at a time.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (title != null) {
            nowPlayingText = title;
            sendNowPlayingText();
        }
        // Without a prefix no receiver is registered, so only a load, a cancelled send or a new
        // wait ends the wait.
        if (managerPrefix != null) {
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    clearPending();
                    sendError(getString(R.string.audio_error_playlist_not_loaded));
                }
            };
            // With prefix "p.", the actions are "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR".
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            // Listing CATEGORY_DEFAULT lets the filter match broadcasts that carry that category
            // as well as those that carry none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        try {
            // Sending the load intent is what starts the load; a cancelled PendingIntent ends the
            // wait at once with the same error.
            loadIntent.send();
        } catch (final PendingIntent.CanceledException e) {
            clearPending();
            sendError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    private void playlistLoaded(final Playlist loaded) {
        // The awaited list takes over and plays the stored index; e.g. a PLAY for index 2 of list
        // "A" sent while "A" was unloaded ends here as play(2).
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            final int index = pendingTrackIndex;
            clearPending();
            setPlaylist(loaded);
            play(index);
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            int index = loaded.indexOf(currentItem);
            if (index == -1 && currentItem != null) {
                index = loaded.indexOfUri(currentItem.uri);
            }
            if (index == -1) {
                index = playlist.getCurrentIndex();
            }
            loaded.setCurrentIndex(index);
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            setPlaylist(loaded);
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // The list's state field follows every change; each change goes out as STATE_CHANGED with
        // the state's name and playerType.
        if (playlist != null) {
            playlist.state = newState;
        }
        final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(final String message) {
        final Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(final String action) {
        final Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows what plays; a tap opens the screen that owns the list (its id is that class name). */
    private android.app.Notification notification() {
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; it is created on first use with low
        // importance, so it makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The icon shows play while playing and pause otherwise; only a playing notification is
        // ongoing, so a paused one can be swiped away.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(nowPlayingText)
                .setOngoing(state == PlaybackState.Playing);
        if (playlist != null && playlist.id != null) {
            // The list id is used as an activity class name in this package; the tap action is
            // attached only when that resolves, e.g. an id that names no activity gives a
            // notification without one.
            final Intent open = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (open.resolveActivity(getPackageManager()) != null) {
                // FLAG_IMMUTABLE is added only from M, where it exists; FLAG_UPDATE_CURRENT
                // refreshes the extras of an existing PendingIntent with request code 0.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
            }
        }
        return builder.build();
    }
}
