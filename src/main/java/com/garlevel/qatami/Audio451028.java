/*
 * Shows a fixed list of audio tracks and controls playback through AudioService, which it binds in
 * onStart and releases in onStop. The list is built at once from resource arrays, or, when it can
 * be expanded, loaded or expanded by a playlist manager service that reports back to
 * PlaylistManagerReceiver. Commands go out as start-service intents, and state comes back through
 * AudioServiceReceiver, which updates the seek bar, times, title, buttons and paused blink.
 * Shuffle and repeat persist in preferences, and the context menu sets ringtones, shares, manages
 * cached downloads and opens a track info dialog.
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

public class Audio451028
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Shared prefix for the saved playlist file name and the cache data file name below.
     */
    private static final String PLAYLIST_PREFIX = "Audio451028";

    /**
     * One name serves the manager's load, expand and save requests and the reload intent built for
     * download-then-play. Changing it leaves a previously saved playlist unread.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_PREFIX + "_playlist.json";
    /**
     * Stored as an enum constant name and read back with valueOf. A stored name that no longer
     * matches a constant makes valueOf throw IllegalArgumentException.
     */
    private static final String LAST_REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String LAST_PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * Loaded into the cache service as soon as the cache connection comes up.
     */
    private static final String CACHE_FILENAME = PLAYLIST_PREFIX + "_cache.dat";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatch;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText". Several handlers compare it with the no_track string to decide whether the
     * title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Filled from the binder when the connection comes up and set back to null in onDestroy. Every
     * command path checks it first, because it is null until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconcile pass never outlives the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields below hold what dialog 2 shows. showTrackInfo fills them,
     * onPrepareDialog reads them on each show, and onSaveInstanceState and onCreate carry them
     * across recreation so a reopened dialog shows the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" while
     * set. A non-null value after restore makes onCreate load the playlist with a zero max age and
     * lets onPrepareDialog restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or stream-status fetch. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because a task listener writes it. differsFromLastBadStream compares against it, so
     * a stream whose status lookup came back empty goes straight to the title-only dialog next
     * time.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track resource arrays describe a list the manager service must load or expand.
     * Only then do onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both the service and the playlist are ready,
     * whichever arrives last. Both consumers clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshPending records that refresh progress was asked for before the menu item existed.
     * refreshNeeded decides whether the refresh item stays in the menu at all. Both survive
     * recreation through the bundle.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    /**
     * True from the moment dialog 2 is shown until its OK or cancel. onPrepareDialog fills the
     * dialog only while this is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheObserver;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate looks up the app name resource once, and it is used for
     * the share fallback text.
     */
    int appNameResource = -1;
    /**
     * These two hold a ringtone request across the settings screen, the rationale dialog and the
     * runtime permission request. -1 in both means nothing is pending. Every path that ends the
     * request, whether granted, refused or cancelled, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors. colorPrimary tints the play controls and the active mode
     * indicators, and colorSecondary tints the inactive ones.
     */
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;
    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    // true while the current time is hidden during the paused blink
    private boolean timeHidden = false;
    /**
     * Created with the activity, so it posts to the main looper. showTrackInfo and the dialog-3
     * paths use it so dialog changes run there after the current callback returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is
     * consumed once, either on service connect or in refreshAdapter, whichever runs with both
     * playlist and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when AudioService binds. It takes the service's playlist if it is the same list, or
     * gives the service this one if the service has none. Then it starts any pending auto-play and
     * recolors the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. The reference it yields may still be empty,
            // which is why each step below checks audioService again.
            Audio451028.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio451028.this.serviceBound = true;
            Audio451028.this.refreshControls();
            // Reopening the screen over a paused track restarts the blink that the Paused
            // broadcast would otherwise have started.
            if (Audio451028.this.audioService != null && Audio451028.this.isPlayingCurrentPlaylist()
                    && Audio451028.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio451028.this.startBlink();
            }
            if (Audio451028.this.playlist != null && Audio451028.this.audioService != null) {
                Playlist servicePlaylist = Audio451028.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same list, the service's instance is adopted so the
                    // current index and state match what is actually playing. The adapter is then
                    // pointed at that same instance.
                    if (Audio451028.this.playlist.isSameAs(servicePlaylist)) {
                        Audio451028.this.playlist = servicePlaylist;
                        // The same two resets follow every hand-over of a playlist in this class,
                        // as in playTrack and syncServicePlaylist.
                        Audio451028.this.audioService.pendingSeekPosition = 0;
                        Audio451028.this.audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio451028.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio451028.this.audioService.setPlaylist(Audio451028.this.playlist);
                    Audio451028.this.audioService.pendingSeekPosition = 0;
                    Audio451028.this.audioService.setResumePlayback(false);
                }
                // An explicit track from the launching intent wins over the general auto-play
                // flag. Both are cleared afterwards so a later reconnect does not start playback
                // again.
                if (Audio451028.this.autoPlayTrack >= 0) {
                    Audio451028.this.playTrack(Audio451028.this.autoPlayTrack);
                    Audio451028.this.autoPlayTrack = -1;
                    Audio451028.this.autoPlayPending = false;
                } else if (Audio451028.this.autoPlayPending) {
                    Audio451028.this.playTrack(0);
                    Audio451028.this.autoPlayPending = false;
                }
            }
            Audio451028.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            Audio451028.this.serviceBound = false;
        }
    };
    /**
     * Binds the cache service. On connect it selects the shared cache store, then loads this
     * list's own cache file. Losing the connection also drops cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio451028.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio451028.this.cacheBound = true;
            Audio451028.this.cacheService.selectCache("audio_cache.dat");
            Audio451028.this.cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio451028.this.cacheBound = false;
            Audio451028.this.cacheObserver = null;
        }
    };
    /**
     * Blinks the current time while paused. It turns INVISIBLE rather than GONE, so the
     * label keeps its space and the control row does not shift.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio451028.this.currentTimeView != null) {
                if (Audio451028.this.timeHidden) {
                    Audio451028.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio451028.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio451028.this.timeHidden = !Audio451028.this.timeHidden;
            }
        }
    });
    /**
     * Polls the service once a second and mirrors the position on the seek bar and label. It
     * reposts itself only while the service reports playing, so pausing or stopping ends the loop
     * without an explicit cancel.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio451028.this.audioService != null) {
                if (Audio451028.this.progressBar != null) {
                    int position = Audio451028.this.audioService.getPosition();
                    // -1 means the service has no position. The label then falls back to 0:00.
                    if (position != -1) {
                        Audio451028.this.progressBar.setProgress(position);
                        Audio451028.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio451028.this.progressBar.setProgress(position);
                        Audio451028.this.setCurrentTime("0:00");
                    }
                    if (Audio451028.this.audioService.isPlaying()) {
                        Audio451028.this.progressBar.postDelayed(Audio451028.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, any artist, album and year follow in
     * parentheses. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)". An external link's uri is then appended after a space. Without a title only the uri
     * is used. The result is always wrapped in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Only items with an external link expose their uri in the shared text.
                if (audioItem.hasExternalLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                description = title;
            } else {
                String uri = audioItem.uri;
                boolean hasUri = uri != null && uri.length() > 0;
                if (hasUri) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager service to load the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the list from
     * resources on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garlevel.qatami.Audio451028.PlaylistManager.action.LOAD", null, this, Audio451028_PlaylistManager.class);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Stream-status path. Empty tag strings hide the artist, album and year sections in the
     * dialog.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        this.showTrackInfo(audioItem, shoutcastInfo, "", "", "");
    }

    /**
     * Also shows a file's tags: artist, album and year, each section only when its tag is
     * non-empty.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo, final String artist, final String album, final String year) {
        final AudioItem item = audioItem;
        final ShoutcastInfo info = shoutcastInfo;
        // Cleared before the post, so a state save from now on no longer records the finished
        // request as in progress.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    String shoutcastText;
                    // Closes the progress dialog before the info dialog replaces it.
                    Audio451028.this.removeDialog(3);
                    // The empty marker, which is passed on errors and for streams skipped by
                    // lastBadStreamUri, leads to the title alone with no stream section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A current song title is shown two line breaks below the item's title,
                        // for example "Station", blank line, "Tune".
                        if (info.getSongTitle().length() > 0) {
                            Audio451028.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio451028.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online.
                        int statusRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastText = Audio451028.this.getString(statusRes) + separator
                                + Audio451028.this.getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator
                                + Audio451028.this.getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator
                                + Audio451028.this.getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator
                                + Audio451028.this.getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        Audio451028.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    Audio451028.this.trackInfoShoutcast = shoutcastText;
                    Audio451028.this.trackInfoArtist = artist;
                    Audio451028.this.trackInfoAlbum = album;
                    Audio451028.this.trackInfoYear = year;
                    Audio451028.this.trackInfoDescription = item.description;
                    // New info always opens scrolled to the top. Only a restored dialog reuses the
                    // saved offset.
                    Audio451028.this.trackInfoScrollY = 0;
                    Audio451028.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use through onCreateDialog, then
                    // onPrepareDialog copies the fields above into it on every show.
                    Audio451028.this.showDialog(2);
                    Audio451028.this.differsFromLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on tints the icon with the primary color and keeps the current drawable. Off resets
     * the drawable and uses the secondary tint. Any other value is shown as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        switch (mode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.colorSecondary;
                break;
            }
            case SHUFFLE: {
                color = this.colorPrimary;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, stores it in
     * preferences, then shows the optional message. A null or empty message shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from this list's. When
            // both are the same instance, the shuffle above already covered it and a second
            // shuffle would reorder it again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.putString(LAST_PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat off shows the plain repeat icon in the secondary tint. One track shows the repeat-one
     * icon in the primary tint. All tracks shows the plain icon in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (mode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.colorSecondary;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.colorPrimary;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = this.colorPrimary;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Same order as setPlaylistMode: service, local list, indicator, preference, then the optional
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(LAST_REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Gate for most UI updates. It is false when either side is missing or the service is playing
     * a different list, so controls stay idle while another screen's list plays.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is VISIBLE, and the other is GONE. Pause shows only
     * while this activity's list is the one playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        // Views are looked up lazily and cached. The later null checks cover layouts that lack a
        // button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise the service turns
     * the name into a path and the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Streams whose status page already failed are not queried again
    private boolean differsFromLastBadStream(String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    /**
     * Records the request, then asks whether to open the system screen that grants this app
     * permission to modify settings. onActivityResult continues the request when that screen
     * returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // BUTTON_POSITIVE and BUTTON_NEGATIVE are handled below. Any other
                // answer drops the pending request just as cancelling does.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio451028.this.pendingRequestCode = -1;
                        Audio451028.this.pendingItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens this package's entry on the write-settings screen. Request code 50
                        // is what onActivityResult looks for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garlevel.qatami"));
                        Audio451028.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio451028.this.pendingRequestCode = -1;
                        Audio451028.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio451028.this.pendingRequestCode = -1;
                Audio451028.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a replacement playlist to the service while keeping the track the service is on. If
     * the service's list matches neither this activity's list nor the new one, the service is left
     * untouched. If there is no service list, the new one is simply installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only when it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an item and then by uri. For example, if the service is on an item that now
                    // sits at row 5, the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the list rows show the
                // right state after the swap.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so rapid messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message == null) return;
        if (message.length() <= 0) return;
        // Created once with empty text and a short duration. Later calls only swap the text.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * A color of -1 means no control color was given, so the contrast color of the toolbar theme
     * is used. With no toolbar theme, the previous primary is kept. The secondary color derives
     * from the primary through the same theme, and both are then applied to every control that
     * exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getStyledAttributes(this, toolbarTheme));
                this.colorPrimary = color;
            }
        } else {
            this.colorPrimary = color;
        }
        this.colorSecondary = this.colorPrimary;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.colorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledAttributes(this, toolbarTheme), this.colorPrimary);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.colorPrimary);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.colorPrimary);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.colorPrimary);
        }
    }

    /**
     * Request codes 1, 2 and 3 come from the context menu groups. They map to the RingtoneManager
     * types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending fields keep the code and the
     * item index until a permission result arrives.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // A result other than PERMISSION_GRANTED means storage must be granted first. The
        // sound is then set from onRequestPermissionsResult, using pendingItemIndex as the item
        // index.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is due, a confirm dialog comes first, and OK requests the permission
            // with the stored code. Otherwise the request goes out at once. Either way the answer
            // arrives in onRequestPermissionsResult with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio451028.this.pendingRequestCode = -1;
                                Audio451028.this.pendingItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio451028.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio451028.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio451028.this.pendingRequestCode = -1;
                                Audio451028.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio451028.this.pendingRequestCode = -1;
                        Audio451028.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held, so the code maps straight to a sound type. Unknown codes
        // fall through and only clear the pending request.
        switch (requestCode) {
            case 1: {
                this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Looks the label up lazily. A layout without it makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and a
     * phone radio for TYPE_RINGTONE. Each failure shows a long toast and sends nothing to
     * SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(itemIndex)) {
            audioItem = this.playlist.getItem(itemIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is handed to SetRingtoneService with the item, the playlist folder and the
        // sound type. That service reports through the RINGTONE_SET or ERROR broadcasts registered
        // for SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    /**
     * Makes the given row current, hands the list to the service and asks it to play that index.
     * Nothing is sent when the adapter has no item there or no service is bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next refreshControls rewrite the title from
            // the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // The bind goes through only when the service
                // is not bound already; otherwise the controls are refreshed at once.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshControls();
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid types.
 Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return this.getString(labelRes);
    }

    /**
     * statusText is stored before the view lookup, so the saved state keeps the text even when the
     * view is absent.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView == null) return;
        this.trackTitleView.setText(text);
    }

    /**
     * Registers an empty playlist descriptor with the manager, carrying path, stored modes and
     * owner class. It then starts an EXPAND request that fills it from the four track resource
     * arrays and saves it afterwards. The refresh progress starts or is deferred, and
     * stopRefreshAnimation ends it when PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garlevel.qatami.Audio451028.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio451028_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio451028/playlist_875199_391844_451028";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio451028_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451028_track_files);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451028_track_titles);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451028_track_descriptions);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451028_track_types);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context menu
     * creator, or swaps the list into the existing one. It then scrolls to the row saved by
     * savePlaylistState and runs any auto-play request that was waiting for the list.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio451028));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // The && binds tighter than ||, so auto-play runs when the service is stopped or
            // paused on another list. For example, a service paused on this same list is left
            // alone, and the request is still cleared.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * A named file distinct from getPreferences, which holds the list position. The shuffle and
     * repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.garlevel.qatami.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the preferences file is available, the stored name, or "OFF" when absent, decides the
     * result. valueOf never returns null, so the playlist and service fallbacks only apply when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(LAST_REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) return mode;
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(LAST_PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) return mode;
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the list's
     * state and current index, to this activity's own preferences. refreshAdapter reads the row
     * back.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) return;
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", position);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Before API 23 no runtime grant is needed to modify settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no phone. A missing TelephonyManager counts as having phone
     * service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh progress, or defers it until the menu item exists
    private void updateRefreshMenu() {
        if (this.refreshItem != null) {
            // The refresh item shows its expanded action view for as long as the refresh runs.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
            return;
        }
        this.refreshPending = true;
    }

    /**
     * Zeroes the seek bar and the elapsed label, looking up the seek bar if it is not cached yet.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Rebuilds the whole control bar from the service. When this list is playing, it enables
     * seeking, shows position, duration and title, and restarts the poll. Otherwise it disables
     * the bar, zeros the times, shows no_track and stops the blink. The seek bar is looked up
     * again on each call because onStop drops it.
     */
    private void refreshControls() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.progressBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The maximum is set before the progress, because a progress above the old maximum
                // would be clamped.
                this.progressBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was uncached, nothing was shown yet, or
                // no_track was shown. An error message set by the receiver survives a refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String currentText;
                if (position != -1) {
                    this.progressBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                } else {
                    this.progressBar.setProgress(0);
                    currentText = "0:00";
                }
                this.setCurrentTime(currentText);
                int duration = this.audioService.getDuration();
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.seekUpdater, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            // A user drag seeks only while this list is the one playing, but the elapsed label
            // follows the drag either way.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio451028.this.audioService != null) {
                        if (Audio451028.this.isPlayingCurrentPlaylist()) {
                            Audio451028.this.audioService.seekTo(progress);
                        }
                        Audio451028.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.progressBar.setEnabled(false);
        this.progressBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the list is registered
     * there before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garlevel.qatami.Audio451028.PlaylistManager.action.SAVE", null, this, Audio451028_PlaylistManager.class);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio451028_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    private void stopBlink() {
        // When the label view has not been found yet, stopping is skipped. After a stop the label
        // is forced visible so it never stays blank from the hidden half of the blink.
        if (this.blinkHandler == null) return;
        if (this.currentTimeView == null) return;
        this.blinkHandler.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored preferences, not the in-memory list.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored. Any other index goes to playTrack, which checks it
        // against the adapter.
        if (index < 0) return;
        this.playTrack(index);
        Audio451028.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(index)) return;
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.canSetRingtone && this.hasPhoneService()) {
            contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.canSetNotificationSound) {
            contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.canSetAlarmSound) {
            contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.canShare) return;
        contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio451028_activity_title);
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
        // The screen's parent candidates come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen uses code 50. The result code is ignored and the
        // permission is read directly. When granted, the request resumes through
        // setRingtoneWithPermission so the storage step still runs. The superclass always sees the
        // result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingSeekPosition = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Play resumes at the list's current index, or 0 when there is no list.
            intent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio451028.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle button flips the stored mode and shows the matching message.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Each tap moves one step in the cycle off, one track, all tracks, then back to off.
        switch (this.getRepeatMode()) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.canSetRingtone) {
                    // Writable settings skip straight to the storage permission step. Otherwise
                    // the settings screen is offered first and onActivityResult resumes the
                    // request.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (!this.canShare) return true;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String description = this.describeTrack(audioItem);
                        String shareText = description.length() == 0
                                ? this.getString(R.string.listening_to, AppTextUtils.getAppTitle(this, this.appNameResource))
                                : description;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                return true;
            }
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                // Download-then-play builds a play intent for AudioService carrying index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // list. It is wrapped in a PendingIntent. Fresh request codes from IdGenerator
                // keep these PendingIntents from being merged with earlier ones whose intents
                // differ only in extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.garlevel.qatami.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_MANAGER_PREFIX", Audio451028_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.garlevel.qatami.extra.TITLE", title);
                }
                Intent loadIntent = Audio451028_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The bound cache service queues the download with the play intent attached.
                // Without it, a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                if (this.cacheService != null) {
                    this.cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.garlevel.qatami.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(downloadIntent);
                }
                Audio451028.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                // Download only. Live streams and items that cannot be downloaded are ignored, and
                // the route mirrors the download-then-play branch with AUTOPLAY false.
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isDownloadable()) return true;
                if (audioItem.type.isLiveStream()) return true;
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri);
                    return true;
                }
                Intent downloadIntent = new Intent("com.garlevel.qatami.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            case 13: {
                if (this.playlist == null) return true;
                if (this.cacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                this.cacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio451028.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing. Other rows are silently ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.pendingSeekPosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Restart-from-start. For the row now playing, the service seeks to 0 and the
                // cached progress is zeroed. For other rows only the cached progress is zeroed,
                // which needs the cache service. The rows are redrawn only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.pendingSeekPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // when it is not bound.
                if (this.cacheService != null) {
                    this.cacheService.deleteCached(audioItem.uri);
                    return true;
                }
                Intent deleteIntent = new Intent("com.garlevel.qatami.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", audioItem.uri);
                this.startService(deleteIntent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio451028_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResource == -1) {
            this.appNameResource = AppTextUtils.getNameResource(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // The dialog being open or a fetch in progress both count as restoring track info,
            // which makes loadPlaylist accept only a zero max age.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStreamUri = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already busy, no second request is made. A fresh launch only
        // recomputes whether the list is expandable, and the refresh progress is resumed if an
        // expansion is running.
        if (!Audio451028_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451028_track_types, R.array.Audio451028_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // a fresh start accepts a saved playlist up to one day old
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio451028/playlist_875199_391844_451028";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this, R.array.Audio451028_track_files,
                        R.array.Audio451028_track_titles, R.array.Audio451028_track_descriptions,
                        R.array.Audio451028_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio451028_track_types, R.array.Audio451028_track_files);
            }
            if (Audio451028_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // The volume keys control playback volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The rotation is recorded once at creation.
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to derive the control color from the toolbar theme.
        // onToolbarSwatchReady later passes a real color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio451028.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio451028.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and prepares it again.
                        if (Audio451028.this.infoTask != null) {
                            Audio451028.this.infoTask.cancel(true);
                            Audio451028.this.infoTask = null;
                            Audio451028.this.pendingItem = null;
                            Audio451028.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container as onCreate.
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its listener does not show a dialog on a destroyed activity.
        // Dropping audioService makes later callbacks take their no-service paths.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio451028.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // The share text prefers the service's now-playing text, ignoring no_track, and
                // appends the current item's external link. Without a track it describes this
                // list's current item. With neither it falls back to the app title.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasExternalLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppTextUtils.getAppTitle(this, this.appNameResource))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position for refreshAdapter whenever the screen leaves the
        // foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is VISIBLE only when its text is non-empty, and GONE
            // otherwise. artist, album and year come only from a file's tags, so for streams those
            // sections stay hidden.
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            // An empty or missing title shows the track_has_no_title string.
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
            } else {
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
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
            } else {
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
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
            } else {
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
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            } else {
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
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // restore the scroll position once the dialog is laid out
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio451028.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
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
            return;
        }
        if (id == 3) {
            // Runs on every show, including one restored with pendingItem from the bundle, so an
            // interrupted fetch starts again after recreation. Live streams get a status lookup,
            // assets and other files get a tag read.
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadStreamUri is not fetched again. It goes
                    // straight to the title-only dialog.
                    if (this.differsFromLastBadStream(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        ShoutcastTask.Listener shoutcastListener = new ShoutcastTask.Listener() {

                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    Audio451028.this.showTrackInfo(requestedItem, shoutcastInfo);
                                    return;
                                }
                                Audio451028.this.lastBadStreamUri = requestedItem.uri;
                                Audio451028.this.showTrackInfo(requestedItem, ShoutcastInfo.empty());
                            }
                        };
                        // The task is kept in infoTask so cancelling the progress dialog can stop
                        // it. An empty or null result marks the uri as bad before showing the
                        // title-only dialog.
                        ShoutcastTask shoutcastTask = new ShoutcastTask(shoutcastListener);
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    this.showTrackInfo(requestedItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = requestedItem;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {

                    @Override
                    public final void onMetadata(String title, String album, String artist, String year) {
                        // The title stays the item's own. A failed read gives four nulls, which
                        // hide the tag sections.
                        Audio451028.this.showTrackInfo(requestedItem, ShoutcastInfo.empty(), artist, album, year);
                    }
                };
                // Assets are opened relative to the playlist folder when one is set. For example,
                // folder "music" and uri "a.mp3" give "music/a.mp3". If openFd throws, the
                // title-only dialog is posted instead.
                if (requestedItem.isAsset()) {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(metadataListener);
                    this.infoTask = assetLoader;
                    try {
                        String uri = requestedItem.uri;
                        String folder = this.playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Audio451028.this.showTrackInfo(requestedItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset has its tags read from its
                // uri.
                FileInfoLoader fileLoader = new FileInfoLoader(metadataListener);
                this.infoTask = fileLoader;
                fileLoader.execute(new String[]{requestedItem.uri});
                return;
            }
            // A restored dialog 3 with nothing to fetch is closed on the next loop pass, and the
            // lost request is reported.
            if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio451028.this.removeDialog(3);
                        Toast.makeText(Audio451028.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty result array, which an interrupted request produces, sets
     * nothing. The pending request is cleared for every code, including codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 match the request codes used by setRingtoneWithPermission. The item
            // comes from pendingItemIndex, because the permission API carries only the code.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. A list the manager last expanded is expanded again, and a
        // saved one is reloaded if it is at most one day old. Other statuses do nothing.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Audio451028_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that the instance is going through a configuration change. onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Omitted when no fetch runs, so onCreate then gets null for it.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is open. Otherwise the
        // last known value stays in the field without being written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.garlevel.qatami.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garlevel.qatami.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garlevel.qatami.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs before the service may have connected. In that case it shows the idle controls
        // until onServiceConnected refreshes them.
        this.refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio451028_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        this.applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garlevel.qatami.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garlevel.qatami.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED replace this list, keep the
     * stored modes over the loaded ones, sync the service and refresh the list. NOT_LOADED starts
     * an expansion. An expanding error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceUsesPlaylist = true;
            if (loaded) {
                // Decided against the old list, before it is replaced. It is true only when a
                // service exists and either has no list or plays this one, so the service is
                // non-null wherever this flag later leads to a call.
                if (Audio451028.this.audioService == null
                        || Audio451028.this.audioService.getPlaylist() != null && !Audio451028.this.audioService.getPlaylist().isSameAs(Audio451028.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio451028.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio451028.this.getShuffleMode();
                Playlist loadedPlaylist = Audio451028_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio451028.this.playlist = loadedPlaylist;
                    Audio451028.this.playlist.repeatMode = repeatMode;
                    Audio451028.this.playlist.shuffleMode = playlistMode;
                    Audio451028.this.syncServicePlaylist(Audio451028.this.playlist);
                    Audio451028.this.refreshAdapter();
                    Audio451028.this.updateModeIndicators();
                    // A freshly loaded list is written back at once. The expanded branch skips
                    // this because its EXPAND request already asked the manager to save.
                    Audio451028.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio451028.this.audioService.setPlaylist(Audio451028.this.playlist);
                        Audio451028.this.audioService.pendingSeekPosition = 0;
                    }
                    Audio451028.this.refreshControls();
                    if (Audio451028.this.audioService != null && Audio451028.this.isPlayingCurrentPlaylist()
                            && Audio451028.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio451028.this.startBlink();
                    }
                }
                return;
            }
            if ("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio451028.this.expandPlaylist();
                return;
            }
            if ("com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio451028.this.audioService == null
                        || Audio451028.this.audioService.getPlaylist() != null && !Audio451028.this.audioService.getPlaylist().isSameAs(Audio451028.this.playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio451028.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio451028.this.getShuffleMode();
                Playlist expandedPlaylist = Audio451028_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio451028.this.playlist = expandedPlaylist;
                    Audio451028.this.playlist.repeatMode = repeatMode;
                    Audio451028.this.playlist.shuffleMode = playlistMode;
                    Audio451028.this.syncServicePlaylist(Audio451028.this.playlist);
                    Audio451028.this.refreshAdapter();
                    Audio451028.this.updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        Audio451028.this.audioService.setPlaylist(Audio451028.this.playlist);
                        Audio451028.this.audioService.pendingSeekPosition = 0;
                    }
                }
                Audio451028.this.stopRefreshAnimation();
                return;
            }
            if (!"com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garlevel.qatami.Audio451028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio451028.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from service broadcasts, but only while the service plays this
         * activity's list. Broadcasts about another list change nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio451028.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.garlevel.qatami.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garlevel.qatami.extra.STATE");
                intent.getIntExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and a zero position. Stopped resets the bar and clears the
                // title unless it already reads no_track. Playing rebuilds everything through
                // refreshControls. Paused shows play and starts the blink. Each state change then
                // redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio451028.this.audioService != null) {
                            Audio451028.this.setTrackTitle(Audio451028.this.audioService.getNowPlayingText());
                        }
                        Audio451028.this.updatePlayPauseButtons(true);
                        Audio451028.this.stopBlink();
                        if (Audio451028.this.progressBar != null) {
                            Audio451028.this.progressBar.setProgress(0);
                        }
                        Audio451028.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio451028.this.resetProgress();
                        Audio451028.this.updatePlayPauseButtons(false);
                        Audio451028.this.stopBlink();
                        if (Audio451028.this.statusText != null
                                && !Audio451028.this.statusText.equals(Audio451028.this.getString(R.string.no_track))) {
                            Audio451028.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio451028.this.refreshControls();
                        Audio451028.this.updatePlayPauseButtons(true);
                        Audio451028.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio451028.this.updatePlayPauseButtons(false);
                        Audio451028.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio451028.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.garlevel.qatami.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio451028.this.progressBar == null) return;
                // A missing extra reads as 0.
                int position = intent.getIntExtra("com.garlevel.qatami.extra.SEEK_POSITION", 0);
                Audio451028.this.progressBar.setProgress(position);
                Audio451028.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.garlevel.qatami.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and a title other than no_track is shown becomes empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio451028.this.audioService != null && Audio451028.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio451028.this.statusText != null
                            && !Audio451028.this.statusText.equals(Audio451028.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio451028.this.getString(R.string.no_track);
                }
                Audio451028.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.garlevel.qatami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garlevel.qatami.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message. refreshControls leaves that
                // text in place later.
                String errorMessage = intent.getStringExtra("com.garlevel.qatami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio451028.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the owner's playlist and services from
         * the background thread.
         */
        Audio451028 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // isCurrentItem is only used together with isCurrentPlaylist, so for another
                    // list no row is treated as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.filePath))) {
                                        this.owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        this.owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current item's cache state as
                                    // it is.
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.owner.cachedFileExists(cacheItem.filePath)) {
                                        this.owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
