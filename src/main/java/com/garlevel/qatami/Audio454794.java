/*
 * Shows one audio playlist as a list with play, pause, previous, next, seek, shuffle and repeat
 * controls, and plays it by binding to AudioService and sending it action intents through
 * startService. The playlist is built straight from resource arrays or, when those need expanding,
 * loaded, expanded and saved as JSON by Audio454794_PlaylistManager, whose results return as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors playback broadcasts into the
 * controls. Track context menus lead to sharing, an info dialog filled by background tasks, and
 * sound setting behind a write-settings then storage permission chain. Binding and receivers start
 * in onStart and end in onStop.
 */
package com.garlevel.qatami;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item click
 * and context menu source, so list taps and long presses arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio454794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Swatch color from onToolbarSwatchReady, painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text put in the title row by setTrackTitle. It is saved and restored with the instance
     * state, and several handlers compare it with the no_track string to decide whether the title
     * may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Most methods check it
     * for null before use, because the binding arrives asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * The receivers are non-null only between onStart and onStop; the null checks in onStart keep
     * them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A local broadcast manager, so the receivers hear only broadcasts sent inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved with the instance state and applied
     * after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the info dialog's text. They are saved in the instance state so
     * the dialog can be refilled after recreation; a null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up for the info dialog. It is saved as a parcelable, and
     * onPrepareDialog for dialog 3 starts the lookup from it.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. ShoutcastTask, AssetInfoLoader and FileInfoLoader are all stored here,
     * so cancelling the progress dialog or destroying the activity can stop whichever one is
     * active.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose Shoutcast lookup returned nothing, so a repeat request for
     * it skips the lookup. Volatile so a write made from a task callback is seen by other threads.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It chooses
     * between building the playlist in place and loading JSON, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays as soon as both the playlist and the service are available;
     * onServiceConnected and refreshAdapter clear it once they act on it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu; null before the menu exists or when the
     * refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spin asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; it follows the expandable flag.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be a different object from the service's playlist even when
     * isSameAs reports them as the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingCacheTask;
    /**
     * The view fields are looked up lazily by the setters; onStop nulls titleView and seekBar so
     * later calls find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet. onCreate fills it in.
     */
    int appNameResource = -1;
    /**
     * -1 means no request in flight. Otherwise 1, 2 or 3 stand for ringtone, notification or
     * alarm, the same number serves as the permission request code, and pendingTrackIndex holds
     * the track to set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls; applyToolbarTheme recomputes them at the end of onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true once the connection is up; bindRequested is set as soon as bindService
     * is called, so onStart does not bind again while the connection is pending. onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the track context menu entries and the share action; none of these
     * private fields is written anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Which visibility the blink runnable applies next; flipped on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent. It plays once both
     * service and playlist exist and is then reset to -1, so the request fires a single time.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding requested in onStart or playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service comes out of the binder's serviceReference; the code after this still
            // checks audioService for null before using it.
            Audio454794.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio454794.this.serviceBound = true;
            // Brings seek bar, times, title and buttons up to date now that the service can be
            // queried.
            Audio454794.this.syncServiceState();
            // Resumes the blink when the screen reconnects to a service paused on this playlist.
            if (Audio454794.this.audioService != null && Audio454794.this.isServicePlayingPlaylist()
                    && Audio454794.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio454794.this.startTitleBlink();
            }
            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSameAs ours, this screen adopts the service's object so it shares the service's
            // current index and state. If the service has no list or an empty one, ours is handed
            // over. A different non-empty list stays untouched in the service.
            if (Audio454794.this.playlist != null && Audio454794.this.audioService != null) {
                final Playlist playlist = Audio454794.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio454794.this.playlist.isSameAs(playlist)) {
                        Audio454794.this.playlist = playlist;
                        Audio454794.this.audioService.pendingSeekPosition = 0;
                        Audio454794.this.audioService.setResumePlayback(false);
                        // The adapter gets the adopted object too, so its rows follow the
                        // service's current track.
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio454794.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // The service receives our list with a zero seek and without resuming an
                    // earlier position.
                    Audio454794.this.audioService.setPlaylist(Audio454794.this.playlist);
                    Audio454794.this.audioService.pendingSeekPosition = 0;
                    Audio454794.this.audioService.setResumePlayback(false);
                }
                // A launch request is honoured here when the playlist arrived before the service:
                // an explicit track wins over autoPlayPending, which plays track 0, and both flags
                // are cleared so the request runs once.
                if (Audio454794.this.autoPlayTrack >= 0) {
                    Audio454794.this.playTrack(Audio454794.this.autoPlayTrack);
                    Audio454794.this.autoPlayTrack = -1;
                    Audio454794.this.autoPlayPending = false;
                }
                else if (Audio454794.this.autoPlayPending) {
                    Audio454794.this.playTrack(0);
                    Audio454794.this.autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences.
            Audio454794.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag changes: audioService keeps its reference and bindRequested stays set,
            // so onStart does not bind again until onStop clears both flags.
            Audio454794.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" and then loads this
     * screen's own cache file, in that order; on disconnect it clears the pending cache task
     * together with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio454794.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio454794.this.cacheBound = true;
            Audio454794.this.audioCacheService.selectCache("audio_cache.dat");
            Audio454794.this.audioCacheService.loadCache("Audio454794_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio454794.this.cacheBound = false;
            Audio454794.this.pendingCacheTask = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio454794.this.currentTimeView != null) {
                // Each run flips the time view between visible and invisible; how often it runs is
                // up to BlinkController.
                if (Audio454794.this.blinkVisible) {
                    Audio454794.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio454794.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio454794.this.blinkVisible = !Audio454794.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time once a second. It reposts itself only while the service
     * reports isPlaying, so a pause ends the chain; syncServiceState posts it again when playback
     * is seen running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio454794.this.audioService != null && Audio454794.this.seekBar != null) {
                final int position = Audio454794.this.audioService.getPosition();
                // -1 means the service has no position; the time text falls back to "0:00".
                if (position != -1) {
                    Audio454794.this.seekBar.setProgress(position);
                    Audio454794.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio454794.this.seekBar.setProgress(position);
                    Audio454794.this.setCurrentTimeText("0:00");
                }
                // The next tick is posted on the seek bar, so it runs on the main thread.
                if (Audio454794.this.audioService.isPlaying()) {
                    Audio454794.this.seekBar.postDelayed(Audio454794.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item, wrapped in the listening_to string. Title "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)"; album "B" with year "1999" gives "Song
     * (B, 1999)"; year alone gives "Song (1999)"; no details leave "Song". An item with an
     * external link gets a space and its uri appended. Without a title the uri is used, and with
     * neither the text inside listening_to is empty.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; artist, album and
                // year are joined with commas in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasExternalLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound, reached once write-settings is allowed. With storage
     * permission already granted the sound is set at once and the pending fields cleared.
     * Otherwise the request goes out, after a rationale dialog if the system asks for one, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermission(final int type, final int trackIndex) {
        // Stored before any branch so the dialog listeners and onRequestPermissionsResult can read
        // them later.
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog comes first and only its OK
            // button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Only the positive button asks. Negative and cancel both clear the
                            // pending request, so a stale index is never used later.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio454794.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        Audio454794.this.pendingPermissionType);
                                return;
                            default:
                                Audio454794.this.pendingPermissionType = -1;
                                Audio454794.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio454794.this.pendingPermissionType = -1;
                        Audio454794.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The type doubles as the request code; onRequestPermissionsResult maps 1, 2 and 3
            // back to the ringtone types.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Permission already held: 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM; any other type does nothing.
        switch (type) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here only on the synchronous path; the asynchronous paths clear them in the
        // result or dialog callbacks.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist. Nothing is returned
     * here: the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.garlevel.qatami.Audio454794.PlaylistManager.action.LOAD", null, this, Audio454794_PlaylistManager.class);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio454794_playlist.json");
        // onCreate passes a day, or 0 when the track info dialog was open or pending; onRestart
        // passes a day.
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info fields from the item and, for streams, the Shoutcast status.
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcastText;
        // Shoutcast status is used only when the lookup produced something other than the shared
        // empty instance, compared by reference.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: "Radio" and
            // "Tune" give "Radio", two line separators, then "Tune".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines: online or offline from status (non-zero counts as online), current and
            // unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so their sections hide; the metadata listener in
        // onPrepareDialog overwrites them after this call with the tag values.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the Shoutcast callback. Task and pending item are cleared at once so
     * onSaveInstanceState no longer stores a pending lookup, and the dialog swap is posted to the
     * main-thread handler: the progress dialog is removed, the fields filled, the scroll reset and
     * the info dialog shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio454794.this.removeDialog(3);
                    Audio454794.this.fillTrackInfo(audioItem, info);
                    Audio454794.this.trackInfoScrollY = 0;
                    Audio454794.this.showingTrackInfo = true;
                    Audio454794.this.showDialog(2);
                    Audio454794.this.differsFromLastBadStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary color; SHUFFLE only recolors the
     * current icon with the primary color; any other value resets icon and secondary tint and
     * returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, repaints the icon,
     * persists the mode under PLAYLIST_MODE and toasts a non-empty message. The options menu
     * passes null to stay silent; the shuffle button passes a message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list right away; turning it off only changes the
            // mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when our playlist is null or hasSameOrder
            // reports a different order, so a list that already has our order is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in primary,
     * ALL_TRACKS the repeat icon in primary; the theme filter set inside ALL_TRACKS is replaced by
     * the SRC_IN filter applied after the switch. Any other value resets the icon and returns.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to this screen's playlist, repaints the
     * icon and persists it under REPEAT_MODE; a non-empty message is toasted.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps, so both listeners have to reset the pending
     * state.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service is on this playlist. Exactly
     * one of play or pause is visible; the other is GONE.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isServicePlayingPlaylist();
        // Looked up on first use; later calls reuse the field.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with an empty path; otherwise the cache service maps
     * the path to a file and the result is whether that file exists on disk.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when url is non-null and differs from the last stream whose lookup came back empty; a
     * null url yields false, so it gets no lookup.
     */
    private boolean differsFromLastBadStream(final String url) {
        return url != null && !url.equals(this.lastBadStreamUri);
    }

    /**
     * Stores the pending request and asks the user to allow system-settings writes. OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package with request code 50; on return
     * onActivityResult continues with requestStoragePermission. The negative button and dismissal
     * clear the pending fields.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garlevel.qatami"));
                        Audio454794.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio454794.this.pendingPermissionType = -1;
                        Audio454794.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio454794.this.pendingPermissionType = -1;
                Audio454794.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(final Playlist loaded) {
        // Returns without touching the service when the service holds a list that neither matches
        // this screen's previous playlist nor isSameAs the loaded one, so another screen's
        // playback is left alone.
        if (this.audioService != null && loaded != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service's list does not match our previous playlist but isSameAs the
                // loaded one, the loaded copy inherits the service's current track. The service's
                // index is trusted only if it points at the service's current item; otherwise that
                // item is searched in the loaded list by item, then by uri. Example: service index
                // 4 holds another item and the current item sits at 7 in the loaded list, so the
                // loaded list gets index 7.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list also takes over the service's playback state before it replaces
                // the service's list.
                loaded.state = this.audioService.getState();
            }
            // Reached as well when the service had no list at all, which hands the loaded one over
            // directly.
            this.audioService.setPlaylist(loaded);
            this.audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the controls. A contrastColor of -1 asks for the color to be derived from the toolbar
     * theme; with -1 and no toolbar theme, primaryColor keeps its value. The secondary color
     * starts equal to primary and is recomputed from the theme when one exists. Play, pause, prev,
     * next, title and times get primary; shuffle and repeat get secondary until updateShuffleIcon
     * or updateRepeatIcon repaints them by mode.
     */
    private void applyToolbarTheme(int contrastColor) {
        if (contrastColor == -1) {
            final int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                contrastColor = ThemeUtils.getContrastColor(ThemeUtils.getStyledAttributes(this, toolbarThemeId));
                this.primaryColor = contrastColor;
            }
        }
        else {
            this.primaryColor = contrastColor;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledAttributes(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. Each failure shows a long toast and returns.
     * Success hands the item, its playlist folder and the type to SetRingtoneService, whose
     * outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused, with the sound type named in the toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On a device without telephony only the ringtone type is refused;
                    // notification and alarm sounds continue.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index through the service. The local current index moves first, even if
     * nothing is played afterwards. Playback needs an adapter item at that index and a service;
     * the service then gets this playlist, a zero seek, no resume, and a play intent carrying the
     * index.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at the index or no service is held, though
        // the local index has already moved.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropped so the next title update looks the view up again.
            this.titleView = null;
            // When unbound, the same play intent is used to bind and onServiceConnected later
            // calls syncServiceState; when bound, the sync happens now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.syncServiceState();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label: ALARM to alarm_sound, RINGTONE to ringtone,
     * NOTIFICATION to notification_sound. Any other type throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeLabel(final int type) {
        int label;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    label = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    label = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            label = R.string.alarm_sound;
        }
        return this.getString(label);
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A fresh
     * playlist with this screen's path, stored modes and owner class is set as the manager's
     * current playlist before the intent goes out, and the manager is told to save the result to
     * the JSON file. The refresh spinner starts; PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING stops it.
     */
    private void startPlaylistExpansion() {
        final Intent intent = new Intent("com.garlevel.qatami.Audio454794.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio454794_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio454794/playlist_875199_391844_454794";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio454794_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454794_track_files);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454794_track_titles);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454794_track_descriptions);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454794_track_types);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio454794_playlist.json");
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Shows this.playlist in the list, creating the adapter once and swapping the playlist into it
     * afterwards, then scrolls to the row saved by savePlaybackPosition. A pending auto-play runs
     * here when the playlist arrives after the service.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter gets this activity as both its click listener and its context menu
            // creator.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio454794));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list; a service
                // that is playing, or paused on this list, is not interrupted. Example:
                // autoPlayTrack 3 with the service paused on this list plays nothing but still
                // clears the request.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without an explicit track only autoPlayPending leads to track 0; with neither
                // set the method ends here without touching the flag.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Modes live under a fixed file name rather than this class's name, so code reading the same
     * name sees the same shuffle and repeat choices.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.garlevel.qatami.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF; valueOf throws on a name that is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks apply only if
     * getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL; valueOf throws on an unknown
     * name. The fallbacks apply only if getModePreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves into this activity's private preferences the first fully visible row as listIndex, 0
     * when no row is fully visible, and with a playlist also its state name and current index.
     * refreshAdapter scrolls back to listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs ours; it says nothing about whether audio
     * is playing. Controls and receivers use it to act only on this screen's playback.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs the user's toggle from Android M on; below that it comes with the
     * install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
     * ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress if the item exists; otherwise the
     * request is remembered in startProgressPending.
     */
    private void startRefreshSpin() {
        boolean startProgressPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
        this.startProgressPending = startProgressPending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears any remembered request, so a later onCreateOptionsMenu does not start the
     * spinner.
     */
    private void stopRefreshSpin() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Rebuilds the controls from the service; the seek bar is looked up on each call because
     * onStop drops it. With the service on our list: enabled bar, max from duration, title from
     * the service when the current one is missing or no_track, position and total time with -1
     * shown as "0:00", and the progress updater restarted while playing. Otherwise everything
     * resets to the no-track look and the list is redrawn.
     */
    private void syncServiceState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks only while the service still holds our list, and the time text
                // follows the thumb either way; progress set from code is ignored through
                // fromUser.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio454794.this.audioService != null) {
                            if (Audio454794.this.isServicePlayingPlaylist()) {
                                Audio454794.this.audioService.seekTo(progress);
                            }
                            Audio454794.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            // The list is redrawn so its rows are rebound against the reset state.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylistToDisk() {
        final Intent intent = new Intent("com.garlevel.qatami.Audio454794.PlaylistManager.action.SAVE", null, this,
                Audio454794_PlaylistManager.class);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio454794_playlist.json");
        Audio454794_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTitleBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the time view visible so it cannot stay hidden mid-blink. Without the
     * view the blinker is not stopped.
     */
    private void stopTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Negative indexes are ignored; otherwise the tapped row plays.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track index in the item id, which onContextItemSelected decodes. The ringtone
     * entry also needs telephony. An invalid index yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; a null item gets the generic
                // header instead.
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio454794_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio454794.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, the flow moves on to the storage permission only if the
     * setting is now allowed and a request is still pending; a refusal clears the request.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50: returning from the write-settings screen
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this screen's list to the service and plays its
     * current index, or 0 with no playlist, even if the service held another list. Prev and next
     * go through the service when it holds our list, else they move the local current index and
     * redraw the list. Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.pendingSeekPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // PLAYER_TYPE 0 matches the value onStart sends with its START intent.
                intent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isServicePlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // The service is not on our list, so only the highlighted current index moves and
                // nothing plays.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isServicePlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle starts from the stored mode that getShuffleMode reads, not from the
            // playlist field.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index. Item id -1 and unknown
     * groups go to super; every group handled in the switch returns true, even when it does
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info: the item becomes pendingItem and dialog 3 is shown; onPrepareDialog for dialog 3
        // starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound types 1 to 3 need write-settings first: when already allowed, go straight to
            // the storage step; otherwise ask through the settings screen and let onActivityResult
            // resume the chain.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            }
            // Share text comes from describeItem, with the app title in listening_to as fallback
            // when it is empty; failures toast and end with true.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            final String shareText = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppTextUtils.getAppTitle(this, this.appNameResource)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Download then play for a downloadable, non-live item: a play PendingIntent to
            // AudioService carries index, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the playlist JSON. It goes to the cache service as the
            // autoplay intent, directly when bound, or in a DOWNLOAD intent that starts the
            // service.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep the PendingIntents distinct, because
                        // PendingIntents that differ only in extras match each other and would be
                        // reused.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.garlevel.qatami.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_MANAGER_PREFIX", Audio454794_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garlevel.qatami.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio454794_PlaylistManager.createLoadIntent(this, "Audio454794_playlist.json");
                        playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent aborts with a toast before any download is queued.
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.garlevel.qatami.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download only: a direct call when bound, else a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.garlevel.qatami.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garlevel.qatami.extra.FROM_URI", item.uri);
                        intent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause acts only when the item is the current track of our list inside the service.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Stop acts only when the item is the current track of our list inside the service.
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Restart: for the current track, seek to 0 and zero its stored cache progress; for
            // another track only the stored progress is zeroed, which needs the cache service. The
            // list is redrawn when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.pendingSeekPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the item's cached file through the bound service or, unbound, through a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.garlevel.qatami.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garlevel.qatami.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores dialog and title state, reads the auto-play extra, then
     * starts getting the playlist: expandable arrays are loaded from JSON by the manager, plain
     * arrays are built here and shown at once. Volume keys, ad, rotation and tint follow.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio454794_activity_title);
        // The controls bar is a ViewStub inflated here with the music_controls layout, and hidden
        // if inflation yields nothing.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResource == -1) {
            this.appNameResource = AppTextUtils.getNameResource(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true if the info dialog was showing or a lookup was pending;
            // it sets the max age of the reload below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem also counts as restoring track info.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is loading, no new request is sent. The expandable flags are
        // recomputed only without saved state, since a bundle already holds them, and the spinner
        // resumes if an expansion is running.
        if (!Audio454794_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454794_track_types, R.array.Audio454794_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age becomes 0 when the track info dialog was showing or being fetched.

                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays with the stored modes and shown.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio454794/playlist_875199_391844_454794";
                final Playlist.PlaylistBuilder tracks = builder.loadFromResources(this, R.array.Audio454794_track_files, R.array.Audio454794_track_titles,
                        R.array.Audio454794_track_descriptions, R.array.Audio454794_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio454794_track_types, R.array.Audio454794_track_files);
                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }
            if (Audio454794_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }
        // The volume keys control playback volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the call.
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the tint from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown during a
     * lookup. The Activity creates each once and calls onPrepareDialog on every showDialog;
     * removeDialog discards the instance so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both mark the dialog closed, so onSaveInstanceState stops
                        // recording it as showing.
                        Audio454794.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio454794.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Indeterminate progress with a cancel listener; onPrepareDialog, not this method,
                // starts the lookup.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so a later info
                        // request builds it again and starts a new lookup. With no task running,
                        // nothing is removed.
                        if (Audio454794.this.currentTask != null) {
                            Audio454794.this.currentTask.cancel(true);
                            Audio454794.this.currentTask = null;
                            Audio454794.this.pendingItem = null;
                            Audio454794.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the toolbar with its icon, or removed when hidden. The refresh item is
     * kept only when needRefreshAction is set, and a spin asked for earlier starts now that the
     * item exists; otherwise the item is removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share stays in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshSpin();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always reports no current track. Refresh saves the list position before
     * expanding. The repeat items need a playlist, else they go to super. The shuffle items set
     * the mode but leave handled false, so super also receives them. Stop sends the stop action
     * when a service is held.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackPosition();
                this.startPlaylistExpansion();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service: its now-playing text unless empty or no_track, then the
            // current item's uri when it has an external link. Without a service track it
            // describes our current item, and with no text at all it falls back to the app title.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasExternalLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // describeItem wraps the current item's details in listening_to.
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppTextUtils.getAppTitle(this, this.appNameResource)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while the dialog is not meant to be showing or its view is
            // missing.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows track_has_no_title.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when its value is non-empty and hides all three otherwise, so
            // a reused dialog does not keep sections from an earlier track.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable so it runs after
                    // this prepare pass; it is restored only when there is a description.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio454794.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Live streams get a Shoutcast lookup unless their URI is the last one that came back
            // empty, in which case the dialog opens with the empty info. An empty or null answer
            // records the URI as bad, and the dialog opens either way.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBadStream(item.uri)) {
                        this.pendingItem = item;
                        final ShoutcastTask.Listener shoutcastListener = new ShoutcastTask.Listener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    Audio454794.this.lastBadStreamUri = item.uri;
                                }
                                Audio454794.this.showTrackInfo(item, info);
                            }
                        };
                        final ShoutcastTask shoutcastTask = new ShoutcastTask(shoutcastListener);
                        this.currentTask = shoutcastTask;
                        // The URI is the task's only argument; the listener calls showTrackInfo
                        // with whatever info comes back.
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Tag reader callback: removes the progress dialog, fills defaults from the item,
                // then takes the tag title only when non-empty, and album, artist and year as
                // given, where a null or empty value hides its section.
                final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist, final String year) {
                        Audio454794.this.currentTask = null;
                        Audio454794.this.pendingItem = null;
                        Audio454794.this.removeDialog(3);
                        Audio454794.this.fillTrackInfo(item, null);
                        if (title != null && title.length() > 0) {
                            Audio454794.this.trackInfoTitle = title;
                        }
                        Audio454794.this.trackInfoAlbum = album;
                        Audio454794.this.trackInfoArtist = artist;
                        Audio454794.this.trackInfoYear = year;
                        Audio454794.this.trackInfoScrollY = 0;
                        Audio454794.this.showingTrackInfo = true;
                        Audio454794.this.showDialog(2);
                    }
                };
                // Assets open as file descriptors under the playlist's folder: folder "music" with
                // uri "a.mp3" gives "music/a.mp3", and a null or empty folder uses the uri alone.
                // An open failure still shows the dialog with the item's own fields, posted so it
                // happens after this prepare call.
                if (item.isAsset()) {
                    final AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
                    this.currentTask = assetLoader;
                    try {
                        final String fileName = item.uri;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio454794.this.removeDialog(3);
                                    Audio454794.this.fillTrackInfo(item, null);
                                    Audio454794.this.trackInfoScrollY = 0;
                                    Audio454794.this.showingTrackInfo = true;
                                    Audio454794.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read by FileInfoLoader straight from their uri.
                final FileInfoLoader fileLoader = new FileInfoLoader(metadataListener);
                this.currentTask = fileLoader;
                fileLoader.execute(new String[] { item.uri });
                return;
            }
            // Nothing is pending, for example after a restore that lost the item. The progress
            // dialog is removed in a posted runnable so that happens after this prepare call
            // returns, and the lost request is reported.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio454794.this.removeDialog(3);
                        Toast.makeText(Audio454794.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; a repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleChoice = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(checkedId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied. Request codes 1, 2 and 3 map to ringtone
                // types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, as in requestStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including denials and other request codes.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable list the manager's status decides: EXPANDED reruns the expansion, SAVED
     * reloads the JSON with a day of max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            final PlaylistStatus readStatus = Audio454794_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpansion();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. pendingItem is stored only while a lookup is pending, and
     * the scroll offset only while the info dialog shows; otherwise that key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live ScrollView so the stored offset is the one on screen.
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START intent unless bound or a bind is pending, registers the
     * three local receivers if they are not registered yet, then syncs the controls with whatever
     * service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.garlevel.qatami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.garlevel.qatami.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garlevel.qatami.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.syncServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves are not started together.
        if (this.playlistExpandable && !Audio454794_PlaylistManager.isSaving(this)) {
            this.savePlaylistToDisk();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also abandons a bind still pending; both flags are reset so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find the current ones.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text color goes to
     * applyToolbarTheme, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither
     * action changes the screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.garlevel.qatami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garlevel.qatami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // updateService is decided from the service's list against our previous playlist,
            // before this.playlist is replaced: true when the service exists and has no list or
            // one that isSameAs ours. A null service forces false, so the later setPlaylist never
            // runs on a null service.
            boolean updateService = true;
            if ("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio454794.this.audioService == null
                        || Audio454794.this.audioService.getPlaylist() != null && !Audio454794.this.audioService.getPlaylist().isSameAs(Audio454794.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio454794.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio454794.this.getShuffleMode();
                // The manager's current playlist is the result, and the stored modes override
                // whatever the file held.
                final Playlist loaded = Audio454794_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio454794.this.playlist = loaded;
                    Audio454794.this.playlist.repeatMode = repeatMode;
                    Audio454794.this.playlist.shuffleMode = shuffleMode;
                    Audio454794.this.syncServicePlaylist(Audio454794.this.playlist);
                    Audio454794.this.refreshAdapter();
                    Audio454794.this.updateModeIcons();
                    // A freshly loaded list is written back to the JSON file.
                    Audio454794.this.savePlaylistToDisk();
                    if (updateService) {
                        Audio454794.this.audioService.setPlaylist(Audio454794.this.playlist);
                        Audio454794.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio454794.this.syncServiceState();
                    // The blink resumes when the loaded list is the one paused in the service.
                    if (Audio454794.this.audioService != null && Audio454794.this.isServicePlayingPlaylist()
                            && Audio454794.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio454794.this.startTitleBlink();
                    }
                }
                return;
            }
            // No saved list: build it by expanding the resource arrays.
            if ("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio454794.this.startPlaylistExpansion();
                return;
            }
            // Expansion result: the same hand-over as a load but no save here, since the expansion
            // request already asked the manager to save; the spinner stops even when no playlist
            // came back.
            if ("com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio454794.this.audioService == null
                        || Audio454794.this.audioService.getPlaylist() != null && !Audio454794.this.audioService.getPlaylist().isSameAs(Audio454794.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio454794.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio454794.this.getShuffleMode();
                final Playlist expanded = Audio454794_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio454794.this.playlist = expanded;
                    Audio454794.this.playlist.repeatMode = repeatMode;
                    Audio454794.this.playlist.shuffleMode = shuffleMode;
                    Audio454794.this.syncServicePlaylist(Audio454794.this.playlist);
                    Audio454794.this.refreshAdapter();
                    Audio454794.this.updateModeIcons();
                    if (updateService) {
                        Audio454794.this.audioService.setPlaylist(Audio454794.this.playlist);
                        Audio454794.this.audioService.pendingSeekPosition = 0;
                    }
                }
                Audio454794.this.stopRefreshSpin();
                return;
            }
            // ERROR carries a status name; only ERROR_EXPANDING has an effect, stopping the
            // spinner. PLAYLIST_SAVED changes nothing.
            if (!"com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garlevel.qatami.Audio454794.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio454794.this.stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds our
     * list, so playback started from another screen leaves this one alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio454794.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.garlevel.qatami.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.garlevel.qatami.extra.STATE");
                intent.getIntExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // audio starts.
                    case Preparing: {
                        if (Audio454794.this.audioService != null) {
                            Audio454794.this.setTrackTitle(Audio454794.this.audioService.getNowPlayingText());
                        }
                        Audio454794.this.updatePlayPauseButtons(true);
                        Audio454794.this.stopTitleBlink();
                        if (Audio454794.this.seekBar != null) {
                            Audio454794.this.seekBar.setProgress(0);
                        }
                        Audio454794.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets bar and time and clears the title unless it already reads
                    // no_track.
                    case Stopped: {
                        Audio454794.this.resetSeekBar();
                        Audio454794.this.updatePlayPauseButtons(false);
                        Audio454794.this.stopTitleBlink();
                        if (Audio454794.this.statusText != null && !Audio454794.this.statusText.equals(Audio454794.this.getString(R.string.no_track))) {
                            Audio454794.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full sync, which also restarts the progress updater.
                    case Playing: {
                        Audio454794.this.syncServiceState();
                        Audio454794.this.updatePlayPauseButtons(true);
                        Audio454794.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio454794.this.updatePlayPauseButtons(false);
                        Audio454794.this.startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }
                // After a state change the list is redrawn so its rows can show the new state.
                final RecyclerView.Adapter adapter = Audio454794.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garlevel.qatami.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio454794.this.seekBar != null) {
                    // The position extra defaults to 0.
                    final int position = intent.getIntExtra("com.garlevel.qatami.extra.SEEK_POSITION", 0);
                    Audio454794.this.seekBar.setProgress(position);
                    Audio454794.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a stopped player keeps an empty title
                // row.
                String text = intent.getStringExtra("com.garlevel.qatami.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio454794.this.audioService != null && Audio454794.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio454794.this.statusText != null && !Audio454794.this.statusText.equals(Audio454794.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio454794.this.getString(R.string.no_track);
                }
                Audio454794.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED brings no change here; ERROR puts a non-null message into the title
            // row.
            if (!"com.garlevel.qatami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garlevel.qatami.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.garlevel.qatami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio454794.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Has to be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio454794 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Download flags are reconciled with disk: an entry flagged downloaded whose file
                // is gone, or with caching off, is unflagged; an entry in state DOWNLOADED but not
                // flagged is flagged when its file exists, else reset to NONE. Example: caching
                // off and a downloaded entry gives setDownloaded false and changed true.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.empty() and
                    // the current-track update below is skipped because samePlaylist is false.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service tracks are reconciled.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries for downloadable, non-live
                                // items start downloading; PLAYING or STREAMING entries that are
                                // no longer the service's current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its status is left as
                            // is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the download flags are reconciled; statuses are left
                    // alone.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // onPostExecute runs on the main thread, so the adapter is refreshed here, and only
            // when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
