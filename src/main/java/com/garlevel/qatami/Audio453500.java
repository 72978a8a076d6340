/*
 * Plays a fixed playlist of audio tracks through a bound AudioService and mirrors its state in a
 * seek bar, transport buttons, a track title and the playlist rows. The playlist comes either
 * straight from array resources or, when those resources call for expansion, from
 * Audio453500_PlaylistManager. That manager is driven by intents and answers with local
 * broadcasts, which replace the shared playlist field and reconcile it with the service's copy.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so the service-dependent paths only act between the two. Row context menus lead
 * to ringtone setting (after write-settings and storage permission steps), sharing, cache
 * downloads through AudioCacheService and a track-info dialog fed by background metadata tasks.
 */
package com.garlevel.qatami;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Registers itself three times over: as the click listener for the transport and mode buttons, and
 * as both the item click listener and the context menu creator handed to PlaylistAdapter in
 * refreshPlaylistView.
 */
public class Audio453500 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Used to identify what permission request resulted in permission being granted.
     */
    private int permissionRequestCode = -1;

    /**
     * Stored track index for handling permission requests.
     */
    private int pendingTrackIndex = -1;

    private static boolean defaultFlag = true;

    /**
     * Toolbar background reported by onToolbarSwatchReady and also painted behind the music
     * controls; it stays unset when that callback passes -1.
     */
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Text last put into the track title through setTrackTitle, kept even when the view is absent.
     * Comparing it with the no_track string tells the code whether a real title is showing, and it
     * survives recreation through the StatusText state key.
     */
    private String statusText;
    /**
     * The audio service object.
     */
    private AudioService audioService;

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop; null here
     * means it is not currently registered, which keeps onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * String resource id of the app name, -1 until onCreate resolves it; the share paths use it
     * for the fallback message when no track text is available.
     */
    int appNameResource = -1;

    /**
     * Tracks the cache service binding; only cacheServiceConnection sets and clears it.
     */
    private boolean cacheServiceBound;
    /**
     * When null, the download and delete actions in onContextItemSelected fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly, and
     * CacheRefreshTask changes nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; its lifetime matches
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, expand and error results from the playlist manager; since it is registered
     * only between onStart and onStop, a result broadcast while stopped does not reach this
     * activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Content view of the track info dialog (id 2), created in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is read from the scroll view only while
     * the dialog is showing, restored in onCreate, applied after layout in onPrepareDialog, and
     * reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's content, filled either by fillTrackInfo for
     * streams and failures or by the metadata callback for files and assets; onPrepareDialog hides
     * any section whose string is null or empty, and all six are kept across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the waiting dialog (id 3) is up. onPrepareDialog
     * reads it to start the lookup, so it must be set before showDialog(3); it is parcelled in
     * onSaveInstanceState so a recreated activity can run the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running, if any; cancelling the waiting dialog or destroying the
     * activity cancels it. It is typed as TrackInfoTask yet also receives ShoutcastTask,
     * AssetInfoLoader and FileInfoLoader instances, so those classes are assignable to that type.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata query came back empty; later info requests for
     * that URI skip the query. Declared volatile so a write on one thread is seen by reads on
     * another, and it is persisted in the instance state.
     */
    volatile String lastBadStreamUri;
    /**
     * playlistExpandable is true when the track resources need expanding by the playlist manager,
     * which enables loading, saving on stop and reloading on restart; autoPlayFirstTrack requests
     * playback of index 0 once the service and playlist are both ready and is consumed after one
     * use.
     */
    private boolean playlistExpandable, autoPlayFirstTrack;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Both are created in onCreate; the layout manager restores and records the scroll position
     * stored under listIndex.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, null until the menu exists or when needRefresh removed
     * it; while it is null startRefreshAnimation defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show refresh progress, consumed by onCreateOptionsMenu once the refresh
     * item exists and kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it. onPrepareDialog skips filling dialog 2 while it is false, and a restored true value
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the rows show. The service connection can replace it with the service's own
     * instance when both are the same list, and from then on changes such as the current index are
     * seen by both.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController cacheController;

    // SeekBar for controlling progress in the current track.
    private SeekBar seekBar;

    /**
     * The three labels are looked up lazily the first time a text is set; a null view just means
     * that text is not shown.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one on
     * screen rather than queuing another.
     */
    private Toast toast = null;
    /**
     * accentColor colours the transport buttons, title and times and marks an active shuffle or
     * repeat mode; tintColor colours the indicators while their mode is off. applyThemeColors in
     * onCreate overwrites both initial values.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set on connection; serviceStarting is set as soon as bindService is called
     * and stays set until onStop, which keeps onStart from binding again and lets onStop unbind
     * even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context menu entries and the share action; onContextItemSelected
     * checks them again before acting on the ringtone, notification, alarm and share groups.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable will apply next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * task callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Cached play and pause buttons; after updatePlayPauseButtons exactly one of them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the share text through the listening_to format. A titled item gets its artist, album
     * and year in parentheses, e.g. title "Song", artist "Band", no album and year "1999" give
     * "Song (Band, 1999)". An item with an external link has its URI appended after a space, and
     * an untitled item is described by its URI alone. A null item, or one with neither title nor
     * URI, formats an empty argument.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one tag exists, so a bare title stays
                // as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackIntro = title + " (";
                    // The artist leads, followed by album and year, each joined by ", "; with no
                    // artist the album leads, so album "Live" and year "2001" give "Song (Live,
                    // 2001)", and a year alone gives "Song (2001)".
                    if (hasArtist) {
                        trackIntro += artist;
                        if (hasAlbum) {
                            trackIntro += ", " + album;
                        }

                        if (hasYear) {
                            trackIntro += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackIntro += album;
                        if (hasYear) {
                            trackIntro += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackIntro += year;
                    }

                    trackIntro += ")";

                    title = trackIntro;
                }

                // The link goes after the parenthesised tags, so the shared text reads title,
                // tags, then URI.
                if (audioItem.hasExternalLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                trackInfo = title;
            }
            else {
                // Untitled items fall back to their URI; when the URI is empty too, trackInfo
                // stays empty.
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0)
                    trackInfo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Sets track trackIndex as the sound for ringtoneType (1 ringtone, 2 notification, 3 alarm)
     * once storage write permission is held. Type and index are stored first because the rationale
     * dialog, the permission result and onActivityResult all pick them up from the fields. Without
     * permission it either explains first or asks directly, and returns; the actual work is done
     * by startSetRingtoneService, reached here or from onRequestPermissionsResult.
     */
    private void setAudioAsRingtone(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
            // The system reports whether the user refused before; only then is the explanation
            // dialog shown ahead of the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                String prompt = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than ringtoneType, so the request code is
                                // whatever type is still pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio453500.this,
                                        new String[]{permissionName}, permissionRequestCode);

                                break;
                            }

                            // Cancel, and any other button, abandons the request; clearing the
                            // pair keeps a later result from acting on this track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // A cancelled dialog, e.g. through the back key, abandons the request the same
                // way.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(prompt, listener, cancelListener);
            }
            else {
                // The type doubles as request code, matching cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, ringtoneType);
            }

            // The pending pair is left in place on this path; onRequestPermissionsResult clears it
            // after handling the answer.
            return;
        }

        // Maps the menu's type code to a RingtoneManager constant; any other code leaves -1 and
        // starts nothing.
        int soundType = -1;
        switch (ringtoneType) {
            case 1:
                soundType = RingtoneManager.TYPE_RINGTONE;
                break;

            case 2:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                break;

            case 3:
                soundType = RingtoneManager.TYPE_ALARM;
                break;

            default: {
                break;
            }
        }

        if (soundType != -1) {
            startSetRingtoneService(trackIndex, soundType);
        }

        // Cleared after the service is started so a later activity result cannot repeat the
        // request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The runnable toggles the elapsed-time view between visible and invisible on each tick,
     * making it blink while playback is paused; stopBlinking halts it and leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file named in
     * the intent. The playlist itself is handed over through a static setter, since the intent
     * carries only the action and file name, so it is set before startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garlevel.qatami.Audio453500.PlaylistManager.action.SAVE",
                null, this, Audio453500_PlaylistManager.class);

        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio453500_playlist.json");

        Playlist playlist = this.playlist;
        Audio453500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing in milliseconds how old the saved
     * file may be; PlaylistManagerReceiver reacts to the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.garlevel.qatami.Audio453500.PlaylistManager.action.LOAD",
                null, this, Audio453500_PlaylistManager.class);

        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio453500_playlist.json");
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before API 23 this permission is granted at install time, so the method reports true; from
     * API 23 the user grants it on the system settings screen and Settings.System.canWrite reports
     * it.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Prepares the info dialog fields for a live stream. With station metadata present, the
     * current song title is appended to the item title after a blank line, and the body lists
     * status, current and unique listeners, peak and maximum listeners and bitrate, one per line.
     * Artist, album and year are blanked since this path has no tags for them, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast = "";

        // Compares by reference with ShoutcastInfo.empty(), the same marker the callers pass for a
        // failed or skipped query.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            final String LINE_SEPARATOR = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + shoutcastInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Any nonzero status reads as online; zero reads as offline.
            int statusResId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String statusString = getString(statusResId);

            shoutcast =
                    statusString + LINE_SEPARATOR +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + LINE_SEPARATOR +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + LINE_SEPARATOR +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + LINE_SEPARATOR +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending request and, on the main thread, swaps the waiting dialog for the info
     * dialog. removeDialog discards dialog 3 entirely, so the next request creates and prepares it
     * afresh; showDialog(2) then runs onPrepareDialog, which reads the fields filled here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    // Each newly shown track starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Writes the elapsed time label, looking the view up on first use.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }

    }

    // A service connection for audio service ----------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind completes: refreshes the controls, restarts the pause blink, then
        // reconciles the activity's playlist with the service's. An empty service receives our
        // playlist, a matching one replaces ours so both share one object, and a different
        // non-empty one is left alone. Pending auto-play requests are served only after this, so
        // playTrackAt hands the service the settled list.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();
            // The receiver only starts the blink on a Paused state change, so a service that is
            // already paused when binding finishes needs it started here.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconcile the two playlists, if possible.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has an empty playlist (or none at all), so initialize it with
                    // our playlist.
                    audioService.setPlaylist(Audio453500.this.playlist);
                    // Clears any pending seek and resume so nothing carried over from earlier
                    // playback applies to the handed-over list.
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (Audio453500.this.playlist.isSameAs(servicePlaylist)) {
                    // the playlists match, so we use the service's playlist!
                    Audio453500.this.playlist = servicePlaylist;
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumePlayback(false);
                    // The adapter is pointed at the service's instance so the rows reflect the
                    // index the service updates.
                    RecyclerView recyclerView = Audio453500.this.recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over the first-track request, and
                // both are consumed so they fire once. refreshPlaylistView consumes them as well,
                // so whichever of the two runs first with both a playlist and a service starts
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Indicators follow the stored preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps pointing at the old object until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 when none is
     * waiting.
     */
    private int autoPlayTrack = -1;

    // A service connection for audio cache service. ---------------------------------------------
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // As soon as the cache service is available it selects one cache file and then loads this
        // activity's own cache file, in that order.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audio453500_cache.dat");
        }

        // Drops the controller together with the flag; audioCacheService keeps its last value.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            Audio453500.this.cacheController = null;
        }
    };

    /**
     * Moves the seek bar and elapsed time to the service position once per second. It reposts
     * itself only while the service reports playing, so a pause or stop ends the loop without
     * removing callbacks; updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio453500.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the localized name used in the ringtone error messages; any type other than the
     * three RingtoneManager constants throws, and the callers here pass only those.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resId);
    }

    /**
     * Without a telephony manager the device is assumed to have a phone. A phone type of NONE
     * marks a device that cannot take calls, so the ringtone entry is hidden and a ringtone
     * request is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view while the manager builds the playlist. Before the
     * menu exists it only records the request, and onCreateOptionsMenu calls back here once the
     * item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred start, so a menu built later shows no
     * progress.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when a service object is held and its playlist isSameAs this one. Transport
     * buttons, receivers and seeking use it to decide whether commands go to the service or only
     * move the local selection.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even without a view, so later comparisons and saved state see the
     * newest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns true if the cached file for the given path exists, false if not.
     */
    private boolean isCacheFileReady(String uriString) {
        if (audioCacheService != null) {
            if (uriString != null && uriString.length() > 0) {
                // Asks the cache service for the file path of the given string and checks that the
                // file exists; an absent service or an empty string gives false.
                String cachePath = audioCacheService.getFilePath(uriString);
                if (new File(cachePath).exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False for null and for the URI last recorded as failing. A null lastBadStreamUri lets every
     * non-null URI through.
     */
    private boolean differsFromLastBadStream(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Explains why the app needs to modify system settings and, on OK, opens the system screen for
     * this package with request code 50; onActivityResult continues from the stored type and index
     * when the user returns. Cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.garlevel.qatami"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping what the service is
     * playing. Callers assign this.playlist before calling, so the matches test compares the
     * service's list with the new one. If the service's list neither matches nor isSameAs it, the
     * service is left untouched; otherwise the service's current track is located in the new list
     * and the playback state copied before the service switches lists. A service with no playlist
     * simply receives the new one.
     */
    private void syncPlaylist(Playlist playlist) {
        // Reconcile the two playlists, if possible.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at its current item;
                    // otherwise the item is searched for. Example: the service plays an item at
                    // index 3 of the old list and the new list holds it at index 5, so indexOf
                    // returns 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceTrack = audioService.getCurrentItem();

                        if (audioServiceTrack != null) {
                            // Try to find the current service track in the new playlist. Look
                            // for it first by data, then by URI.
                            trackIndex = playlist.indexOf(audioServiceTrack);
                            if (trackIndex == -1) {
                                // The URI lookup still finds the same track when its other data
                                // changed between lists.
                                trackIndex = playlist.indexOfUri(audioServiceTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // A failed search leaves -1, and nothing is set unless isValidIndex accepts
                    // the index, so the new list then keeps its own current index.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state so the new list's rows show what the service
                // is doing.
                playlist.state = audioService.getState();
            }

            // Update the service to use the new playlist.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Writes the duration label, looking the view up on first use.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * A color of -1 means none was supplied, and the accent is then the contrast color of the
     * toolbar theme. The tint for inactive indicators is derived from the theme's secondary text
     * color against that accent, and stays equal to the accent when the theme has no toolbar
     * style. Transport buttons and time labels take the accent; shuffle and repeat take the tint
     * until their update methods recolour them.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            accentColor = color;
        }
        else {
            int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getStyledAttributes(this, styleId));
            }
        }

        tintColor = accentColor;

        int styleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledAttributes(this, styleId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony; the first
     * failure shows a long toast and stops. Only then does it start SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final String errorMessage = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    final String errorMessage = getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only ringtones need
                // a phone.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(setRingtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects and plays the track at trackIndex. The index is set on the local playlist even
     * without a service, but playback is requested only when the adapter has an item there and a
     * service object exists. The play intent goes through startService, so the service runs as a
     * started service beyond the binding; when not yet bound, it binds with the same intent and
     * the connection callback refreshes the controls.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView recyclerView = this.recyclerView;
        // Relies on recyclerView from onCreate; the item is read from the adapter, which shows the
        // same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                // Tell the audio service to play the track we determined from the list.
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                audioService.setResumePlayback(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", trackIndex);
                startService(audioIntent);

                // Makes updateControls look the title view up again and replace the title with the
                // new track's text.
                trackTitleView = null;

                if (serviceBound) {
                    updateControls();
                } else {
                    serviceStarting = true;
                    bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, recolours the indicator and
     * stores the mode name under REPEAT_MODE; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and its colour: off uses the plain icon in the tint colour, one-track
     * the repeat-one icon and all-tracks the plain icon, both in the accent colour. The final
     * setColorFilter replaces any filter set inside the switch. Returns early when the layout has
     * no repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int indicatorColor = 0;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorColor = tintColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                indicatorColor = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorColor = tintColor;
                break;
        }

        repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when nothing was saved; valueOf throws
     * on a stored name that is not a ShuffleMode. The playlist, the service and finally SEQUENTIAL
     * are consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, keyed by REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * A fixed file name rather than one derived from this class, unlike getPreferences, which
     * stores the list position per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garlevel.qatami.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Requests a fresh playlist built from the track resource arrays. An empty playlist carrying
     * the id, modes and owner class is published to the manager, the resource ids travel in the
     * intent, and the manager is told to save after expanding. Progress shows until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garlevel.qatami.Audio453500.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio453500_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        String id = "Audio453500/playlist_875199_391844_453500";

        builder.path = id;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        Audio453500_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453500_track_files);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453500_track_titles);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453500_track_descriptions);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453500_track_types);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio453500_playlist.json");
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // If the service is not running it will be automatically started
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use, then scrolls to
     * the saved position. It then serves a pending auto-play request, starting playback only when
     * the service is stopped or paused on a different list, so a paused session of this same list
     * is not restarted; the request is consumed either way.
     */
    private void refreshPlaylistView() {
       RecyclerView recyclerView = this.recyclerView;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453500));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when no position was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean arePlaylistsEqual = playlist.isSameAs(audioService.getPlaylist());
                // Example: with the service paused on this list, arePlaylistsEqual is true and
                // nothing plays; paused on another list, the requested track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsEqual)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirstTrack = false;
            }
            else if (autoPlayFirstTrack) {
                boolean arePlaylistsEqual = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !arePlaylistsEqual)) {
                    playTrackAt(0);
                }

                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist state and its current index in the
     * activity's own preferences; it returns at once when the layout manager does not exist yet.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        // Save the position of the first completely visible view.
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, e.g. for an empty list or a row taller than the screen, is stored as 0.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstVisibleItemPosition = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItemPosition);

                Playlist playlist = this.playlist;
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the tint colour; shuffle keeps the current icon and
     * only turns it to the accent colour. Returns early without an indicator view.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        Drawable drawable;
        int indicatorColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(drawable);
                indicatorColor = tintColor;
                break;
            case SHUFFLE:
                indicatorColor = accentColor;
                break;
            default:
                drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(drawable);
                indicatorColor = tintColor;
                break;
        }

        shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the local playlist and reorders it when shuffling, then does the same to
     * the service's playlist, persists the mode under PLAYLIST_MODE and toasts a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the freshly
                // shuffled local list, or when there is no local list; when both fields hold the
                // same object the order already matches and a second shuffle is avoided.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener runs when the dialog is cancelled, e.g. by the back key.
     */
    private void showConfirmDialog(final CharSequence message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when requested and this playlist is the service's active one;
     * otherwise the play button shows. Exactly one of the two is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean playing = false;
        if (showPauseButton) {
            playing = isPlaylistActive();
        }

        // Get the play and pause buttons, if any.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Brings the controls in line with the service. With this playlist active it enables seeking,
     * sets the bar range, fills title and times, schedules progressUpdater while playing and
     * installs the seek listener. Otherwise it resets bar, times and buttons, shows the no_track
     * title, stops the blink and redraws the rows. The seek bar is looked up afresh on each call,
     * since onStop clears the field.
     */
    private void updateControls() {
        SeekBar seekBar = this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // update the progress bar for the current position
                    int timeMs = audioService.getDuration();
                    // The range is the duration in milliseconds, the same unit as service
                    // positions and TimeFormatter input.
                    seekBar.setMax(timeMs);

                    // The service's text replaces the title only when none is shown or the
                    // placeholder is, so an error message set by the receiver stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString = "0:00";
                    timeMs = audioService.getPosition();
                    // -1 means no position yet; the bar is set to 0.
                    if (timeMs != -1) {
                        seekBar.setProgress(timeMs);
                        timeString = TimeFormatter.format(timeMs);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeString);

                    timeString = "0:00";

                    timeMs = audioService.getDuration();
                    if (timeMs != -1) {
                        timeString = TimeFormatter.format(timeMs);
                    }

                    setTotalTimeText(timeString);

                    // Each call while playing posts another updater run; the loop ends by itself
                    // once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Zero progress
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar s) { }
                    public void onStopTrackingTouch(SeekBar s) { }

                    // called when seek bar position is changed
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // fromUser is false for the setProgress calls made by the updater and the
                        // receiver, so only drags seek and no feedback loop arises; the seek is
                        // sent only when this list is active, while the label follows the drag
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            final String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                });

                boolean showPauseButton = audioService != null ? audioService.isPlaying() : false;
                updatePlayPauseButtons(showPauseButton);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // No track is active, so a paused blink is stopped.
                stopBlinking();

                final RecyclerView recyclerView = this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the time label visible, so a blink stopped halfway does not hide it.
     */
    private void stopBlinking() {
        final BlinkController blinkController = this.blinkController;
        final TextView currentTimeView = this.currentTimeView;
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu with the row position as item id and the action as group id;
     * onContextItemSelected switches on those same group ids. Nothing is added for a position
     * outside the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            String title = null;
            if (audioItem != null) {
                title = audioItem.title;

                contextMenu.setHeaderTitle(title);

                // View Track Info
                final int TRACK_INFO_GROUP_ID = 6;
                // Track info needs the item, so it is offered only when the row's item could be
                // fetched.
                contextMenu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Hidden on devices without telephony, matching the check in startSetRingtoneService.
            if (ringtoneMenuEnabled && hasTelephony()) {
                final int RINGTONE_GROUP_ID = 1;
                contextMenu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                final int NOTIFICATION_SOUND_GROUP_ID = 2;
                contextMenu.add(NOTIFICATION_SOUND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                final int ALARM_SOUND_GROUP_ID = 3;
                contextMenu.add(ALARM_SOUND_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                final int SHARE_GROUP_ID = 4;
                contextMenu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453500_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes come from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. With the permission now held the
     * stored ringtone request is retried, and setAudioAsRingtone may still ask for storage
     * permission; without it the pending pair is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Retry the last attempt now that we have permission.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setAudioAsRingtone(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and resumes its current index, or index 0
                // without a playlist.
                if (audioService != null) {
                    // Tell the audio service to play the track we determined from the list.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", trackIndex);

                    // Player type 0, the same value onStart sends when binding.
                    audioIntent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // With this list active the service moves to the previous track; otherwise only
                // the local selection moves and the rows are redrawn to show it.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors previous, with the local move marked as manual for the playlist.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the stored mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, message);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles off, then one track, then all tracks, then off again; an unknown mode
                // does nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default: {
                        return;
                    }
                }

                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * The item id carries the row position from onCreateItemContextMenu and the group id the
     * action: 1 to 3 sound types, 4 share, 6 track info, 11 download and play, 12 download, 13
     * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart, 19 delete the cached copy.
     * An id of -1 or an unknown group goes to the base class; each known group reports the item as
     * handled, even when its feature switch makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Write-settings permission is checked first and setAudioAsRingtone then checks
                // storage permission, so a user without either sees two prompts in turn.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, position);
                }
                else {
                    setAudioAsRingtone(1, position);
                }

                break;
            }

            case 2: {
                if (!notificationMenuEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, position);
                }
                else {
                    setAudioAsRingtone(2, position);
                }

                break;
            }

            case 3: {
                if (!alarmMenuEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, position);
                }
                else {
                    setAudioAsRingtone(3, position);
                }

                break;
            }

            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }

                Intent intent = null;
                String message;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        message = formatNowPlaying(audioItem);
                        // Falls back to naming the app when the formatted text is empty.
                        if (message.length() == 0) {
                            String appName = AppTextUtils.getAppTitle(this, appNameResource);
                            message = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a
                        // later request does not get back an earlier PendingIntent still holding
                        // old extras.
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        // The play intent carries what the service needs to start this track after
                        // the download: the index, player type, playlist id, manager prefix, title
                        // and a PendingIntent that reloads the saved playlist file.
                        Intent autoPlayIntent =
                                new Intent("com.garlevel.qatami.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", position);

                        int playerTypeValue = 0;
                        autoPlayIntent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", playerTypeValue);

                        if (currentPlaylist != null) {
                            String playlistId = currentPlaylist.id;
                            autoPlayIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_ID", playlistId);
                        }

                        String playlistManagerPrefix = Audio453500_PlaylistManager.getPrefix();
                        autoPlayIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.garlevel.qatami.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent =
                                Audio453500_PlaylistManager.createLoadIntent(this, "Audio453500_playlist.json");
                        autoPlayIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playIntent =
                                PendingIntent.getService(this, requestId, autoPlayIntent, 0);

                        if (playIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the autoplay flag
                            // and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                // enqueue for auto-play
                                Intent autoPlayDownloadIntent =
                                        new Intent("com.garlevel.qatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlayDownloadIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", audioItem.uri);
                                autoPlayDownloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", true);
                                autoPlayDownloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT", playIntent);
                                startService(autoPlayDownloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            // enqueue non-auto-play
                            Intent downloadIntent =
                                    new Intent("com.garlevel.qatami.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it the request has no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: {
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the row is the current track of the service's active
            // list; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrent(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrent(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            // For the playing track the service seeks to 0 and the cached progress is reset; for
            // any other row only the cached progress is reset, which needs the cache service. Rows
            // redraw only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.pendingSeekPosition = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, or through a DELETE intent
                        // to the cache service otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.garlevel.qatami.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            // pendingItem is set before showDialog(3) because onPrepareDialog for that dialog
            // starts the lookup for it.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the controls, the list and the playlist. Saved dialog and refresh state is restored
     * first, so the choice of load age and the refresh flags below see it. Binding to the service
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453500_activity_title);

        final ViewStub controlsContainer =
                (ViewStub)findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            int layoutResId = R.layout.music_controls;
            controlsContainer.setLayoutResource(layoutResId);

            // With NO_ID the inflated root keeps the id its own layout gives it.
            int inflatedId = View.NO_ID;
            controlsContainer.setInflatedId(inflatedId);
            View controlsView = controlsContainer.inflate();
            if (controlsView == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later methods use this field directly, so the layout must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tells the list that its own size does not depend on the row contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResource == -1) appNameResource = AppTextUtils.getNameResource(this);

        boolean needLoad = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was open, or a lookup that was pending, makes this a reload
            // case.
            needLoad = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a track to start once the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // With the manager idle, an expandable playlist is loaded from its saved file, while a
        // fixed one is built straight from the track resource arrays and shown at once.
        if (!Audio453500_PlaylistManager.isLoading(this)) {
             playlistExpandable =
                     Playlist.isExpandable(this,
                            R.array.Audio453500_track_types,
                            R.array.Audio453500_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist; force a reload while track info is being restored.
                loadPlaylistWithMaxAge(!showingTrackInfo && !needLoad ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Builds the playlist synchronously from the four resource arrays using the stored
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                String id = "Audio453500/playlist_875199_391844_453500";

                builder.path = id;
                builder = builder.loadFromResources(this,
                        R.array.Audio453500_track_files,
                        R.array.Audio453500_track_titles,
                        R.array.Audio453500_track_descriptions,
                        R.array.Audio453500_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else {
            // A load is already in progress, e.g. after rotation, and its result arrives later
            // through PlaylistManagerReceiver. Expandability is recomputed only on a fresh start,
            // because a restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio453500_track_types,
                                R.array.Audio453500_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio453500_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colours.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info using a view kept in trackInfoView, and both its OK button and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate wait; cancelling it cancels the
     * running task and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {

                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog waitingDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                waitingDialog.setMessage(message);
                waitingDialog.setIndeterminate(true);
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio453500.this.removeDialog(3);
                        }
                    }
                });
                return waitingDialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Pins the share action to the toolbar or removes it, and keeps the refresh item only when
     * needRefresh is set, starting a deferred refresh animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        final int SHARE = R.id.share;

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(SHARE);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(SHARE);
        }

        final int refreshResId;

        if (needRefresh) {
            refreshResId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshResId);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshResId = R.id.refresh;
            refreshMenuItem = null;
            menu.removeItem(refreshResId);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata task so its callback does not show a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items leave handled false, so their result depends on
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list.
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Answers with the no_current_track toast regardless of playback state.
                final String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String message = "";

                // The service's now-playing text comes first, followed by the current item's link;
                // without a service track the local current item is formatted, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String statusTitle = audioService.getNowPlayingText();
                    if (statusTitle != null && statusTitle.length() > 0 && !statusTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, statusTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasExternalLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = formatNowPlaying(audioItem);
                    }
                }

                if (message.length() == 0) {
                    String appName = AppTextUtils.getAppTitle(this, appNameResource);
                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat items are ignored without a playlist and then fall through to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position and playback selection whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills each section from the
     * trackInfo fields and hides a section's heading, rule and text together when its value is
     * empty. For dialog 3 it starts the lookup for pendingItem: a stream query for live streams,
     * an asset reader for bundled assets, a file reader otherwise, each reporting through
     * showTrackInfo or its own callback, which swap dialog 3 for dialog 2 on the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // A prepare call while showingTrackInfo is false, or before the view exists,
                // leaves the dialog untouched.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // Look up the views inside the track info layout.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would find no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final String streamUri = audioItem.uri;
                        // A stream that failed before is not queried again and shows its
                        // title-only info at once.
                        if (differsFromLastBadStream(streamUri)) {
                            ShoutcastTask.Listener callback = new ShoutcastTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    // Null and the empty marker both count as failure.
                                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                        // Remember the failing stream so it is not queried again.
                                        lastBadStreamUri = streamUri;
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        return;
                                    }

                                    showTrackInfo(audioItem, shoutcastInfo);
                                }
                            };

                            // Task and item are stored so cancelling the waiting dialog or
                            // destroying the activity can stop the query, and so the item survives
                            // recreation.
                            ShoutcastTask task = new ShoutcastTask(callback);
                            pendingTask = task;
                            pendingItem = audioItem;

                            task.execute(new String[] { audioItem.uri });
                            return;
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                            return;
                        }
                    }
                    else {
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadata(final String title, final String album, final String artist, final String year) {
                                // The pending pair is cleared first, so once the result is in the
                                // waiting dialog's cancel listener finds nothing to cancel.
                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // On error or missing result the info dialog shows
                                            // the picked item's title with blank tags.
                                            if (title == null && album == null && artist == null && year == null) {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }
                                            else {
                                                trackInfoTitle = title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as a file descriptor because this reader takes an
                        // AssetFileDescriptor.
                        if (audioItem.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(callback);
                            pendingTask = task;
                            pendingItem = audioItem;

                            try {
                                final String filename = audioItem.uri;
                                final String directory = playlist.folder;
                                final String fullFilename;
                                // The playlist folder prefixes the asset name: folder "tracks" and
                                // name "a.mp3" give "tracks/a.mp3", while an empty or null folder
                                // uses the name alone.
                                if (directory == null || "".equals(directory)) {
                                    fullFilename = filename;
                                }
                                else {
                                    fullFilename = directory + "/" + filename;
                                }

                                // openFd throws IOException for missing or compressed assets. The
                                // catch then drops the pending task and shows the title-only dialog.
                                final AssetFileDescriptor fd = getAssets().openFd(fullFilename);
                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        }
                        else {
                            // Other local items are read from the item's URI string.
                            FileInfoLoader task = new FileInfoLoader(callback);
                            pendingTask = task;
                            pendingItem = audioItem;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // No item to load, e.g. after a restore without a pending request, so the
                    // wait dialog is removed and the lost request is reported.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio453500.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Checks the repeat entry for the stored mode, with off as the fallback.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem repeatModeItem = subMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types set by setAudioAsRingtone, and a grant starts the
     * ringtone service for the stored track. An empty result array, as from a cancelled request,
     * counts as denial. The pending pair is cleared afterwards whatever the outcome, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's status decides the refresh: an expanded list is
     * rebuilt from resources, a saved one is loaded again, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio453500_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved list if it is at most one day old.
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being carried across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, lookup and title state that onCreate reads back. The scroll offset is
     * stored only while the info dialog is showing, so otherwise a restore starts at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
            state.putParcelable("GettingTrackInfo", audioItem);
        }

        state.putString("LastBad7Html", this.lastBadStreamUri);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        final View view;
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a bind is already in progress, registers the three local
     * receivers and refreshes the controls. The bind intent names the START action, but binding
     * hands the intent to onBind and does not deliver it as a start command.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent audioIntent = new Intent("com.garlevel.qatami.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop restores after
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlevel.qatami.broadcast.STATE_CHANGED");
            filter.addAction("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlevel.qatami.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlevel.qatami.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlevel.qatami.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.garlevel.qatami.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garlevel.qatami.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters the receivers and drops cached views; it undoes what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean busy = Audio453500_PlaylistManager.isSaving(this);
            if (!busy) {
                savePlaylist();
            }
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds whenever a bind was issued, even if the connection has not arrived yet.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the text colour goes to
     * applyThemeColors, where -1 again selects theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Follows the service's local broadcasts and ignores them unless this playlist is the active
     * one. State changes drive buttons, blink and title; position updates move the seek bar;
     * now-playing text and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.garlevel.qatami.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateValue = intent.getStringExtra("com.garlevel.qatami.extra.STATE");
                intent.getIntExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the new track's title and the pause button, resets progress
                    // and stops any blink.
                    case Preparing: {
                        AudioService audioService = Audio453500.this.audioService;
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        SeekBar seekBar = Audio453500.this.seekBar;
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (Audio453500.this.seekBar == null) {
                            Audio453500.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (Audio453500.this.seekBar != null) {
                            Audio453500.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped service clears a real title, while a title already showing
                        // no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes everything through updateControls, which also restarts the
                    // progress loop.
                    case Playing: {
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView recyclerView = Audio453500.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garlevel.qatami.broadcast.POSITION_CHANGED".equals(intentAction)) {
                SeekBar seekBar = Audio453500.this.seekBar;
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garlevel.qatami.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.garlevel.qatami.extra.NOW_PLAYING_TEXT");

                // While the service is stopped a real title is blanked rather than replaced by the
                // new text; an empty or null text shows the no_track placeholder.
                if (text != null && text.length() != 0) {
                    AudioService audioService = Audio453500.this.audioService;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.garlevel.qatami.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.garlevel.qatami.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list becomes the shared
     * playlist with the current stored modes, is synced into the service and shown; a list that
     * could not be loaded is rebuilt by expansion. Of the error statuses only ERROR_EXPANDING has
     * an effect, stopping the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so isSameAs compares the
                // service's list with the old one; a service with no playlist counts as following.
                boolean playlistIsEqualToAudioServicePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                newPlaylist = Audio453500_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back to the same JSON file.
                    savePlaylist();

                    // A service that followed the old list switches to the new one.
                    if (playlistIsEqualToAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so a fresh one is built from resources.
                expandPlaylist();
            }
            else if ("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsEqualToAudioServicePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio453500_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Expansion is not saved here; expandPlaylist already asked the manager to
                    // save after expanding.
                    if (playlistIsEqualToAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlevel.qatami.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garlevel.qatami.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with the service's playback state, returning whether any record changed;
     * onPostExecute then redraws the rows. owner must be set before execute, since each step reads
     * the activity through it.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio453500 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingListActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this list is not the active one an empty item stands in, so no track
                    // counts as current.
                    AudioItem currentTrack = playingListActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    for (int trackNo = 0; trackNo < trackCount && !isCancelled(); trackNo++) {
                        AudioItem audioItem = owner.playlist.getItem(trackNo);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A track marked downloaded loses that mark when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(useCache && owner.isCacheFileReady(cacheItem.filePath))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag becomes downloaded if
                                    // the file exists, or NONE otherwise.
                                    if (useCache && owner.isCacheFileReady(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState trackStatus = cacheItem.state;
                                // With auto-download on, queued tracks start downloading.
                                if (autoDownload && trackStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((trackStatus == CacheItem.CacheState.PLAYING || trackStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingListActive || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING status on any track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; in any other state the track is
                            // left as it is.
                            if (playingListActive && isCurrentTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService = owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheService = owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run.
                    int trackCount = owner.playlist.size();

                    for (int trackNo = 0; trackNo < trackCount && !isCancelled(); trackNo++) {
                        AudioItem audioItem = owner.playlist.getItem(trackNo);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (useCache && owner.isCacheFileReady(cacheItem.filePath)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useCache && owner.isCacheFileReady(cacheItem.filePath)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // The result is boxed so onPostExecute can cast it back.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread and redraws only when the pass was not cancelled and changed a
         * record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
