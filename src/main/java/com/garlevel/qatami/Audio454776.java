/*
 * Shows an audio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio454776_PlaylistManager; PlaylistManagerReceiver turns that manager's broadcasts into a new
 * local playlist and pushes it to the service. onStart binds the service and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The
 * playerConnection callback reconciles the activity's playlist with the service's before any
 * auto-play, and AudioServiceReceiver keeps the seek bar, times, title and buttons in step with
 * the service. Row context menus start track info lookups, shares, cache actions and a ringtone
 * flow that may pass through the write-settings screen and a storage permission request.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu callback, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Audio454776 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator 
{
	/**
	 * Intent extra read in onCreate into autoPlayTrack; when it is absent the default of -1 means
	 * no track is started automatically.
	 */
	public static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
	
	/**
	 * Managed dialog ids for showDialog. Preparing DOWNLOADING_DIALOG starts the lookup, and the
	 * lookup's result removes that dialog and shows TRACK_INFO_DIALOG.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int DOWNLOADING_DIALOG = 3;
	
	/**
	 * Permission request codes that also serve as pendingRequestCode values;
	 * setRingtoneOrRequestPermission and onRequestPermissionsResult map each one to a
	 * RingtoneManager sound type.
	 */
	static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings and checked
	 * in onActivityResult.
	 */
	static private final int REQUEST_SETTINGS = 50;

	private static boolean ready = true;
	/**
	 * Static checker shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	
	private int swatchColor;
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation, and comparing
	 * it with the no_track string decides whether the title may be overwritten.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields are the content of the track info dialog. setTrackInfo or the metadata
	 * listener fills them, onPrepareDialog reads them, and onSaveInstanceState persists them so a
	 * recreated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing
	 * DOWNLOADING_DIALOG, and it is cleared when the lookup finishes or is cancelled; a non-null
	 * value is saved so a recreated activity knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose lookup returned no info; differsFromLastBadStream uses it
	 * to skip querying that stream again.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track list must be expanded through the playlist manager. It keeps the refresh
	 * action in the menu and makes onStop save and onRestart reload or re-expand the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0; both reset it
	 * once they have acted.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate resolves it once through AppTextUtils.
	 */
	int appNameResource = -1;
	/**
	 * Remember which sound type and track a ringtone request is for while the user is away on the
	 * permission prompt or the settings screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholders until applyToolbarColor replaces them: activeColor tints the controls and a lit
	 * mode indicator, and inactiveColor tints an unlit indicator.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true in onServiceConnected and serviceBinding as soon as bindService is
	 * called. Together they keep onStart and playTrack from binding twice and tell onStop whether
	 * to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blinker applies on its next run; it flips after each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so work posted here from lookup callbacks runs
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent. It is consumed once by onServiceConnected or
	 * refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Receives the bound AudioService, refreshes the playback UI, then reconciles playlists: a
	 * non-empty service playlist that is the same as ours replaces the local instance, otherwise
	 * ours is handed to the service. Only after that is the auto-play or refresh track started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// Runs before the blink check so the seek bar and times already show the service's
			// position.
			refreshPlaybackUi();
			
			// A paused track of this playlist is shown by blinking the current time.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// Get the blink going
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance means index and state changes made by either
					// side are seen by both.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Cleared on every hand-off of a playlist to the service, as in playTrack
						// and the play button.
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
					audioService.setResumePlayback(false);
				}

				// An explicit auto-play index wins over needsRefresh. Both are reset so a later
				// reconnection, for example after onStop and onStart, does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connection selects and loads the cache data files in the cache service; disconnection
	 * drops the cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadCache("Audio454776_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};
	
	/**
	 * Each run flips currentTimeView between visible and invisible using blinkVisible;
	 * stopBlinking forces the view back to visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Runs to make the field blink
		@Override
		public void run() {
			if (Audio454776.this.currentTimeView != null) {
				// Invert the visibility
				Audio454776.this.currentTimeView.setVisibility(
						Audio454776.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				
				Audio454776.this.blinkVisible = !Audio454776.this.blinkVisible;	//Next turn
			}
		}
	});
	
	/**
	 * Copies the service position to the seek bar and current time text, and reposts itself every
	 * second only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Runs during playback
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			
			if (Audio454776.this.seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the text then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					// Re-run the task after a second.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The views looked up below come from the layout set for this activity; any of them may be
		// absent, hence the null checks.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio454776_activity_title);

		// Find the playback controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// When the layout has the stub, it is replaced by the music_controls layout. With NO_ID as
		// the inflated id, the inflated root keeps the id from its own layout.
		if (controlsStub != null) {
			// Set the layout, but not an ID
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);

			// Get the controls' layout and inflate it
			View controls = controlsStub.inflate();
			if (controls == null) {
				// Just in case the inflation failed
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Initialize Views
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Play and pause are looked up only when not cached, since updatePlayPauseButtons also
		// fills these fields lazily.
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Optional
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve performance if the content of the container will not change in size
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// The layout manager is kept in a field because savePlaybackState reads the first visible
		// row from it and refreshPlaylistView scrolls with it.
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResource == -1) {
			appNameResource = AppTextUtils.getNameResource(this);
		}

		boolean restored = false;
		boolean waitingForTrackInfo = false;
		// Restores the dialog and status state. waitingForTrackInfo is true when the info dialog
		// was open or a lookup was pending, and it forces a playlist max age of 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			waitingForTrackInfo = showingTrackInfo;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				waitingForTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen, so a rotation keeps an error message or the
			// now-playing text.
			if (statusText != null) 
				setTrackTitle(statusText);

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			restored = true;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// If the playlist manager is already loading or expanding, only the flags are restored and
		// the result arrives later through PlaylistManagerReceiver once onStart registers it.
		// Otherwise an expandable list is loaded through the manager, and a plain one is built
		// here from the four resource arrays.
		if (!Audio454776_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio454776_track_types, R.array.Audio454776_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;	// Must be before loadPlaylist
				// One day is the maximum playlist age passed to the manager. While

				// the track info dialog is open or awaited, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !waitingForTrackInfo ?
						DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// The builder takes the saved shuffle and repeat modes from preferences, so the
				// first display already uses them; refreshPlaylistView then creates the adapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio454776/playlist_875199_391844_454776";
				Playlist.PlaylistBuilder loadedBuilder = builder.loadFromResources(this, R.array.Audio454776_track_files, R.array.Audio454776_track_titles, R.array.Audio454776_track_descriptions, R.array.Audio454776_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				
				playlist = loadedBuilder.build();
				
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the expandable flag is recomputed; after recreation the saved
			// values are kept.
			if (!restored) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio454776_track_types, R.array.Audio454776_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the refresh animation if an expansion is still running from before.
			if (Audio454776_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		//Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get the content ads
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is only recorded here.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Marks index as current even when nothing can be played yet, so the selection survives. Then
	 * it pushes the playlist to the service, asks it to play that index, and either refreshes the
	 * UI or binds first and lets onServiceConnected refresh it.
	 */
	void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item =
				(adapter != null) ? adapter.getItem(index) : null;
		// Returns when the adapter yields no item for the index or the service is not connected
		// yet.
		if (item == null || audioService == null)
			return;

		// Resynchronize with the service in case another activity has changed it
		audioService.setPlaylist(playlist);
		audioService.pendingSeekPosition = 0;
		audioService.setResumePlayback(false);
		
		Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		playIntent.putExtra("com.garlevel.qatami.extra.TRACK_INDEX", index);
		startService(playIntent);

		// Dropping the cached title view makes refreshPlaybackUi replace the title with the
		// service's now-playing text.
		trackTitleView = null;
		
		// The bind reuses the play intent, so the connection callback arrives after the play
		// request has been sent.
		if (!serviceBound) {
			// Wait to load the ui via the ServiceConnection but bind to the service
			serviceBinding = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		// Already bound. Just load the UI
		refreshPlaybackUi();
	}
	
	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity's own getPreferences file, which holds the list position and track.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.garlevel.qatami.AudioActivity",
	        Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeString =
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		
		// Reached only when prefs is null, because a present prefs either yields a mode or throws;
		// the fallback is the local playlist, then the service, then OFF.
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default and
	 * the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeString =
					prefs.getString(
							"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, or 0 when none is fully visible, along with
	 * the playlist's state and current track. refreshPlaylistView scrolls back to listIndex, and
	 * commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putInt("listIndex", index);
		    	
		    	if (playlist != null) {
			    	editor.putString("playerState", playlist.state.name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
		    	}
		    	
				editor.commit();
		    }
		}
	}
	
	/**
	 * True only when the service holds a playlist that isSameAs ours. It gates every UI update
	 * taken from the service, so audio started from another screen does not drive these controls.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Below Android M writing system settings needs no runtime grant; from M on the user must
	 * allow it in settings.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || 
				Settings.System.canWrite(this);
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
	 * phone. This hides the ringtone menu entry and refuses ringtones on devices without a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Expanding the refresh item's action view shows its progress. Without the menu item the
	 * request is parked in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			// Start the progress
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Start the progress when the menu item is restored
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the parked request, so a menu created later does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up again if onStop has cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Handles three cases: the service plays our playlist (sync seek bar range, position, times,
	 * title, seek listener and buttons), the service holds another playlist, or there is no
	 * service; the last two both show an idle, disabled player. The seek bar is looked up on every
	 * call because onStop clears the field.
	 */
	private void refreshPlaybackUi()
	{ 
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				seekBar.setEnabled(true);
	        	
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no view is cached or it shows the no_track
					// text, so an error message set earlier stays visible.
					if (trackTitleView == null || statusText == null || 
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					String text;
					int position = audioService.getPosition();
					// A position of -1 means none; the bar and text fall back to 0 and 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					
					// The variable is reused for the duration, with the same -1 rule.
					position = audioService.getDuration();
					text = (position != -1) ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(text);
					
					// Update the timer if playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Acts only on user drags. The seek goes to the service only if our playlist is
				// still the one it plays, while the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Another playlist is in the service, so the controls are reset and the rows
				// redrawn to drop any playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The TextView is looked up once and cached; a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Pause is shown only when the service is playing and isPlayingPlaylist holds; otherwise play
	 * is shown. For example, audio from another playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean enablePlaybackControls = (isPlaying && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePlaybackControls) {
				playButton.setVisibility(View.GONE);
			}else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePlaybackControls) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only SHUFFLE gets activeColor; every other mode keeps inactiveColor, and the SRC_IN filter
	 * recolors the icon to the chosen color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
	    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (button != null) {
            int colorToUse = inactiveColor;
	    	switch (mode) {
	            case SEQUENTIAL:
	            	button.setImageDrawable(
	            			getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
	            case SHUFFLE:
                    colorToUse = this.activeColor;
                    break;
	            default:
	            	button.setImageDrawable(
	            			getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	                break;
	        }
	    	button.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
	    }
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted activeColor
	 * and OFF is tinted inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = 
		        (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
            int colorToUse = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = this.activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorToUse = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
			}
            // This SRC_IN filter is the one left on the button in every branch.
            button.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both modes are read through the getters, so the indicators match the saved preferences.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, and persists
	 * it so getRepeatMode returns it later. Menu callers pass null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local playlist, then the service's playlist only when the local one is missing
	 * or hasSameOrder reports a different order. The mode is persisted under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = 
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
					!servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
		    }
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * A single Toast is created lazily and reused, so each message replaces the text of the same
	 * toast.
	 */
	private void showToast(String message)
	{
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
	 * One listener serves both buttons, so callers switch on the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
	
	/**
	 * Does nothing when the current time view was never looked up; otherwise it stops the blinker
	 * and leaves the time visible.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();

			// Make sure time is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * -1 means derive the color from the toolbar theme's contrast color; when the theme attribute
	 * is missing, activeColor keeps its previous value. inactiveColor is the theme's secondary
	 * text color for activeColor, or activeColor itself without a theme.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getStyledAttributes(this, themeId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getStyledAttributes(this, themeId), activeColor);
		}
		
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// The mode indicators start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator later light the active one.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}
	
	// Loads a playlist in the background
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager to load the saved JSON list, passing the maximum age; the
		// answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(
				"com.garlevel.qatami.Audio454776.PlaylistManager.action.LOAD", null, this, Audio454776_PlaylistManager.class);
		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio454776_playlist.json");
		intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	// Expands a playlist in the background
	private void expandPlaylist()
	{
		// Uses the application context for the intent so the service start does not hold the
		// activity.
		Intent intent = new Intent(
				"com.garlevel.qatami.Audio454776.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio454776_PlaylistManager.class);
		
		// The builder receives no tracks here; it only carries the path, modes and owner. It
		// becomes the manager's current playlist, which the manager expands from the resource
		// arrays passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio454776/playlist_875199_391844_454776";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio454776_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio454776_track_files);
		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio454776_track_titles);
		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio454776_track_descriptions);
		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio454776_track_types);

		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio454776_playlist.json");
		// Asks the manager to save the expanded list, so a later load can find it without
		// expanding again.
		intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}
	
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created once with this activity as its click and context-menu callback;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio454776));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Move to the track position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		// A requested track, or track 0 when needsRefresh is set, is played only if the service is
		// stopped or paused on a different playlist. For example, with autoPlayTrack 3 and the
		// service paused on this playlist, nothing restarts and the request is still consumed.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (!needsRefresh)
				return;
			else {
				boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAs))
					playTrack(0);
			}

			needsRefresh = false;
		}
	}
	
	private void savePlaylist()
	{
		// Publishes the playlist through the manager's static setter first, because the SAVE
		// intent carries only the file name.
		Intent intent = new Intent(
				"com.garlevel.qatami.Audio454776.PlaylistManager.action.SAVE", null, this, Audio454776_PlaylistManager.class);
		intent.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.FILENAME", "Audio454776_playlist.json");
		Audio454776_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	// Hands the newly loaded playlist to the service, keeping its current track when possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service playlist neither matches the old local playlist nor isSameAs the new
		// one, the service is left untouched. Otherwise the current track is carried over to the
		// new list.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isLoggingEnabled();
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if it points at the item the service is
				// actually playing. Otherwise that item is looked up in the new list, first as an
				// item and then by uri. For example, a track at index 5 in the old list and 7 in
				// the new one ends at 7.
				if (index == -1 ||
						!AudioItem.areSame(
								servicePlaylist.getItem(index),
								audioService.getCurrentItem())) {
					// Get the current track again
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1)
							index = newPlaylist.indexOfUri(item.uri);
					}
					else {
						index = -1;
					}
				}

				// An index of -1 or one outside the new list leaves the new list's current index
				// as it is.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The playback state is copied even when the playlists match, so rows show the right
			// marker.
			newPlaylist.state = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.pendingSeekPosition = 0;
	}
	
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/* BroadcastReceiver for receiving callbacks from the Playback Service */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Each broadcast from the playback service updates one part of the UI, but only while this
		 * playlist is the one the service plays.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingPlaylist()) {
				//Do nothing if the playlist is not playing. Audio might be playing in another mode
				return;
			}
			
			// Each state sets the buttons and blinking; the rows are redrawn after any state
			// change so their markers follow.
			if ("com.garlevel.qatami.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = 
						intent.getStringExtra("com.garlevel.qatami.extra.STATE");
				intent.getIntExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				// Perform different actions for each playback state
				switch(state) {
					case Preparing:
						if (Audio454776.this.audioService != null)
							setTrackTitle(
									Audio454776.this.audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (Audio454776.this.seekBar != null)
							Audio454776.this.seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is blanked, unless it already shows the no_track
						// placeholder.
						if (Audio454776.this.statusText != null && 
								!Audio454776.this.statusText.equals(
								        getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					// refreshPlaybackUi also restarts the progress loop for the new track.
					case Playing:
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.garlevel.qatami.broadcast.POSITION_CHANGED".equals(action)) {
				//Update the player UI
				if (seekBar != null) {
					// A missing extra counts as position 0.
					int position =
							intent.getIntExtra(
									"com.garlevel.qatami.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.garlevel.qatami.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped the
				// title is blanked instead, unless the placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == 
						AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.garlevel.qatami.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.garlevel.qatami.broadcast.ERROR".equals(action)) {
				// Update the UI to communicate the error
				String message = intent.getStringExtra("com.garlevel.qatami.extra.ERROR_MESSAGE");
				
				// The service's error message replaces the title until the next title update.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onStart() 
	{
		// Binds with a START intent and BIND_AUTO_CREATE unless a bind is already done or in
		// progress. The three receivers are registered only when their fields are null, and onStop
		// unregisters and nulls them, so each start and stop pair is balanced.
		super.onStart();

		// Get the user preference settings
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to PlaybackService
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent(
					"com.garlevel.qatami.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garlevel.qatami.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		//Create receivers
		if (audioServiceReceiver == null) {
			// Lists every playback action that AudioServiceReceiver handles.
			IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garlevel.qatami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garlevel.qatami.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garlevel.qatami.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garlevel.qatami.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garlevel.qatami.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}
		
		// The service may not be connected yet, in which case this shows the idle player until
		// onServiceConnected refreshes it again.
		refreshPlaybackUi();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create menu inflater
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(
				R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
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

		// The refresh item is kept only for expandable playlists, and an animation parked by
		// startRefreshAnimation is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the saved modes; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS checks the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	//Called when the user returns to this activity from the Home screen
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list the manager's status decides: EXPANDED expands again, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Audio454776_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on pause keeps listIndex and the current track, even if the activity is killed in
		// the background.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedState) 
	{
		super.onSaveInstanceState(savedState);
		// Keys mirror the reads in onCreate. The scroll offset is read live from the open dialog's
		// scroll view, so the restored dialog scrolls back to it.
		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		savedState.putString("LastBad7Html", lastBadStreamUri);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		// Saves an expandable list unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio454776_PlaylistManager.isSavingOrExpanding(this)) {
			//Save the playlist if it still exists
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds even when only the bind was in progress. Both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			// Detach our existing connection
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceBinding = false;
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
		
		//Null all the holders to recreate them in a possibly new context
		trackTitleView = null;
		// Cached views are cleared so the next lookup reads them from the current layout.
		seekBar = null;

		stopRefreshAnimation();
	}

    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }
    
    @Override
	protected void onDestroy() 
	{
		// Cancels a running info lookup so its callback does not show a dialog for a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// -1 means no swatch; the control bar keeps its background, but the text color is still
		// applied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio454776_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		//Handle item selection
		boolean handled;
		// Each item reports whether it consumed the event; unhandled ones go to the superclass.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass()));
				}

				handled = true;
				break;
			case R.id.refresh:
				// The refresh replaces the playlist through expandPlaylist, so the list position
				// and track are stored first.
				savePlaybackState();	// Save the current track before discarding the playlist

				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			case R.id.share: {
				String shareBody = "";
				
				// Prefers the service's now-playing text and link, then the local playlist's
				// current track, then the app text at appNameResource.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitleText = audioService.getNowPlayingText();
					if (trackTitleText != null && trackTitleText.length() > 0 
							&& !trackTitleText.equals(
							        getString(R.string.no_track))) {
						// For example, now-playing text "Song" with an item that has an external
						// link gives the listening_to text for "Song", a space, then the item's
						// uri.
						shareBody = getString(R.string.listening_to, trackTitleText);
					}
					
					// Append an external link if present
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasExternalLink()) {
						if (shareBody.length() > 0)
							shareBody += " ";

						shareBody += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareBody = buildListeningText(playlist.getCurrentItem());
				}

				if (shareBody.length() == 0)
					shareBody = getString(R.string.listening_to, AppTextUtils.getAppTitle(this, appNameResource));

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			// The shuffle entries report unhandled, so the superclass also receives them after the
			// mode changes.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				// Without a playlist the repeat entries change nothing and pass to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			//Call up to the super class
			return (super.onOptionsItemSelected(item));
		}
		else return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				LayoutInflater inflater = LayoutInflater.from(this);
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						//Add a button
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps a saved instance from
								// recording the dialog as open.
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
			case DOWNLOADING_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// If the user cancels, interrupt the task
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog builds a fresh one and runs onPrepareDialog again.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DOWNLOADING_DIALOG);
						}
					}
				});

				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// Fills the dialog from the trackInfo fields; without a title it shows
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description follow one pattern: heading, divider
                // and text are shown only when the field is non-empty, and hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null)
                        artistTitle.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null)
                        artistTitle.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null)
                        albumTitle.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null)
                        albumTitle.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null)
                        yearTitle.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null)
                        yearTitle.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null)
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null)
                        shoutcastTitle.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null)
                        descriptionTitle.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll into place
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout; scrolling
                        // earlier would have no content height to scroll within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null)
                        descriptionTitle.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
			}
		}
		else if (id == DOWNLOADING_DIALOG) {
			// Preparing the progress dialog starts the lookup. Live streams query the stream
			// server, assets and files have their metadata read, and each path ends by removing
			// this dialog and showing TRACK_INFO_DIALOG.
			final AudioItem itemToShow = pendingItem;
			if (itemToShow != null) {
				// A live stream's info is queried only when its URL differs from lastBadStreamUri.
				// Otherwise the dialog shows with empty stream info.
				if (itemToShow.type.isLiveStream()) {
					// If a new stream has been selected, update the info
					if (differsFromLastBadStream(itemToShow.uri)) {
						//Start a task to get the current data
						pendingItem = itemToShow;
						
						// A stream is queried only when differsFromLastBadStream reports a
						// different uri; for the last failing uri the dialog opens at once with
						// empty stream info.
						ShoutcastTask shoutcastTask = new ShoutcastTask(new ShoutcastTask.Listener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								// An empty result records the uri as bad, so the dead stream is
								// not queried again.
								if (info == null || info == ShoutcastInfo.empty()) {
									// Recording the uri makes the next request for this stream
									// skip the query.
									lastBadStreamUri = itemToShow.uri;
								}
								showTrackInfo(itemToShow, info);
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{itemToShow.uri});
						return;
					}

					showTrackInfo(itemToShow, ShoutcastInfo.empty());
					return;
				}

				pendingItem = itemToShow;
				
				// Shared by the asset and file loaders. It clears the pending state and posts the
				// dialog swap to the handler, so the dialog work runs on the UI thread.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onMetadata(final String title, final String album,
							final String artist, final String year) {
						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DOWNLOADING_DIALOG);

									// An empty metadata title falls back to the playlist item's
									// title; the stream field is blanked and the description comes
									// from the item.
									trackInfoTitle = (title != null && title.length() > 0) ?
											title : itemToShow.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = itemToShow.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				
				// Asset tracks are opened through the asset manager, other tracks by uri with
				// FileInfoLoader.
				if (itemToShow.isAsset()) {
					AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
					pendingTask = assetLoader;
					
					try {
						String filename = itemToShow.uri;
						// The playlist folder, when set, prefixes the file name; for example
						// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
						String folderName = playlist.folder;
						String path = (folderName != null && !"".equals(folderName)) ?
								folderName + "/" + filename : filename;
						
						assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DOWNLOADING_DIALOG);

									setTrackInfo(itemToShow, ShoutcastInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}

				FileInfoLoader fileLoader = new FileInfoLoader(listener);
				pendingTask = fileLoader;
				fileLoader.execute(new String[]{itemToShow.uri});
				return;
			}

			// With no pending item there is nothing to look up, so the progress dialog is dropped
			// and an error toast is shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DOWNLOADING_DIALOG);
						Toast.makeText(Audio454776.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		String shoutcastText;

		// With stream info, a non-empty song title is added under the item title after a blank
		// line, and the stream text lists the online or offline status, current and unique
		// listeners, peak and maximum listeners and bitrate, one per line. A status of 0 counts as
		// offline.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
					item.title + newLine +
							newLine +
							shoutcastInfo.getSongTitle() : item.title;

			shoutcastText =
					getString(
							shoutcastInfo.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline) +
							newLine +
			getString(
					R.string.metadata_current_listeners,
					shoutcastInfo.currentListeners,
					shoutcastInfo.uniqueListeners) + newLine +
			getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
			getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
			getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;

		// Stream items have no tag metadata here, so artist, album and year are blanked and their
		// sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// Clears the pending state at once and posts the dialog swap to the handler, so the stream
		// lookup callback may call it from any thread.
		pendingTask = null;
		pendingItem = null;

		// Notify the UI
		if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DOWNLOADING_DIALOG);

                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBadStream(item.uri);
                }
            });
		}
	}

	private void requestWriteSettings(int requestCode, int pendingTrackIndex)
	{
		// Stores the request so onActivityResult can resume it after the settings screen returns.
		pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only OK opens the write-settings page for this package; cancel, any
						// other button, or dismissal drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the settings page
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.garlevel.qatami"));
								startActivityForResult(intent, REQUEST_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								Audio454776.this.pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								Audio454776.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						Audio454776.this.pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_SETTINGS:
				// Resumes the saved request only if write access is now granted and both pending
				// values are set; otherwise the request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setRingtoneOrRequestPermission(
								this.pendingRequestCode, this.pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// On a grant, sets the sound type tied to the request code for the pending track. The
		// pending values are cleared afterwards in every case, including denial.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items added by onCreateItemContextMenu carry the track index as their item id and the
		// action as their group id, so -1 marks an item that does not come from a track row.
		int index = item.getItemId();
		
		if (index == -1)
			return (super.onContextItemSelected(item));
		
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: { // Track info
				// Sets the item to look up and shows the progress dialog, whose preparation starts
				// the lookup.
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingItem = infoItem;
						showDialog(DOWNLOADING_DIALOG);
					}
				}
				break;
			}
			// Ringtone, notification and alarm share one path: if settings can be written, check
			// the storage permission and set the sound; otherwise ask for write-settings access
			// first.
			case 1: // Ringtone
				if (!ringtoneEnabled)
					break;

				if (canWriteSettings())
					setRingtoneOrRequestPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
				else
					requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
				break;
			case 2: // Notification sound
				if (!notificationEnabled)
					break;

				if (canWriteSettings())
					setRingtoneOrRequestPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				else
					requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
				break;
			case 3: // Alarm sound
				if (!alarmEnabled)
					break;

				if (canWriteSettings())
					setRingtoneOrRequestPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				else
					requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
				break;
			// Builds a plain-text share of the row's track, falling back to the app title when the
			// text is empty.
			case 4: { // Share
				if (!shareEnabled)
					break;

				Intent intent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(index);
					if (shareItem != null) {
						String body = buildListeningText(shareItem);

						if (body.length() == 0)
							body = getString(R.string.listening_to, AppTextUtils.getAppTitle(this, appNameResource));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, body);
					}
					else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
					startActivity(intent);
				
				break;
			}
			case 11: { // Play from the downloaded file
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(index);
					if (playItem != null && playItem.isDownloadable() && 
							!playItem.type.isLiveStream()) { //If external must start streaming instead
						// Request codes come from IdGenerator so each PendingIntent is distinct
						// and the play and load intents of different downloads do not replace each
						// other.
						int requestCode = IdGenerator.next();
						
						Playlist playlistToPlay = playlist;
						String title = playItem.title;

						Intent playIntent = new Intent(
								"com.garlevel.qatami.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra(
								"com.garlevel.qatami.extra.TRACK_INDEX", index);
						playIntent.putExtra(
								"com.garlevel.qatami.extra.PLAYER_TYPE", 0);

						if (playlistToPlay != null) {
							playIntent.putExtra(
									"com.garlevel.qatami.extra.PLAYLIST_ID", playlistToPlay.id);
						}
						playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_MANAGER_PREFIX",
								Audio454776_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.garlevel.qatami.extra.TITLE", title);
						}
						
						// The play intent carries a PendingIntent that reloads the saved playlist,
						// besides the track index, playlist id and manager prefix.
						Intent loadIntent = Audio454776_PlaylistManager.createLoadIntent(
								this, "Audio454776_playlist.json");
						playIntent.putExtra("com.garlevel.qatami.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), 
										loadIntent, 0));
						
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD intent carries the same autoplay PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(playItem.uri, false, true, pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.garlevel.qatami.AudioCache.action.DOWNLOAD", null, 
										this.getApplicationContext(), 
										AudioCacheService.class);
								cacheIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", 
										playItem.uri);
								cacheIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT", 
										pendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				
				break;
			}
			// Downloads only; live streams and items that are not downloadable fall through
			// without action.
			case 12: { // Download
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable() && 
							!downloadItem.type.isLiveStream()) { //If external must start streaming instead
						if (audioCacheService != null) {
							audioCacheService.download(downloadItem.uri);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.garlevel.qatami.AudioCache.action.DOWNLOAD", null, 
									this.getApplicationContext(), 
									AudioCacheService.class);
							cacheIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", 
									downloadItem.uri);
							cacheIntent.putExtra("com.garlevel.qatami.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
						
						return true;
					}
				}
				
				break;
			}
			// Cancelling needs the bound cache service; without it the menu item has no effect.
			case 13: { // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItem(index);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
						return true;
					}
				}
				
				break;
			}
			case 14:
			case 15: // Play
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();

				return true;
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);

						startService(
								new Intent(
										audioService.getPauseAction(), null,
										this, audioService.getClass()));

						return true;
					}
				}

				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);

						startService(
								new Intent(
										audioService.getStopAction(), null,
										this, audioService.getClass()));

						return true;
					}
				}
				
				break;
			case 18: { // Reset position
				if (audioService != null && playlist != null) {
					boolean positionChanged = false;
					// For the current track the service seeks to 0 and the cached progress is
					// reset; for any other track only the cached progress is reset, which needs
					// the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.pendingSeekPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
						}
						positionChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index), 0);
						positionChanged = true;
					}
					
					if (positionChanged) {
						//Change UI
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							
							return true;
						}
					}
				}
				
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19: { // Delete from cache
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(deleteItem.uri);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.garlevel.qatami.AudioCache.action.DELETE", null, 
									this.getApplicationContext(), 
									AudioCacheService.class);
							cacheIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", 
									deleteItem.uri);

							startService(cacheIntent);
						}
						
						return true;
					}
				}
				
				break;
			}
			default:
				// The listener was not handled. Pass on to the superclass.
				return (super.onContextItemSelected(item));
		}
		
		return true;
	}
	
	private String buildListeningText(AudioItem item)
	{
		// Builds "title (artist, album, year)" from whichever details are non-empty, appends the
		// uri when the item has an external link, and uses the uri alone when there is no title.
		// For example, title "Song", artist "A" and year "2001" give "Song (A, 2001)". The result
		// is always wrapped in the listening_to string.
		String text = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasAuthor = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAuthor || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasAuthor) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            details += year;
                        }
                    }

                    details += ")";
                    title = details;
                }

                if (item.hasExternalLink()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		return (getString(R.string.listening_to, text));
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Adds the track info entry only when the item exists, and each sound or share entry only
		// when it is enabled; the ringtone entry also requires phone service.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	private void setRingtoneOrRequestPermission(int requestCode, int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;

		// Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it the user may first see a
		// rationale dialog, and the grant returns through onRequestPermissionsResult with the
		// stored request code.
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Try again
										ActivityCompat.requestPermissions(
												Audio454776.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// Show permission dialog and handle onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// With the permission already granted the sound is set at once and the pending request
			// is cleared.
			switch (requestCode) {
				case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(
							index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private String getRingtoneTypeName(int type)
	{
		// Only the three settable sound types have names; TYPE_ALL or any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public void onClick(View view) 
	{
		int resId;
		
		if (view == null)
			return;
		
		resId = view.getId();

		// Before playing, the playlist is pushed to the service so it plays this list at the local
		// current index, or at 0 without a playlist.
		if (resId == R.id.play) {
			if (audioService != null) {
				/* Resynchronize with the service in case another activity has changed it.
				 * Resynchronize before firing the PLAY intent.
				 */
				audioService.setPlaylist(playlist);
				audioService.pendingSeekPosition = 0;
				
				Intent playerIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				playerIntent.putExtra(
						"com.garlevel.qatami.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra(
						"com.garlevel.qatami.extra.PLAYER_TYPE", 0);
				startService(playerIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (resId == R.id.pause) {
			if (audioService != null) {
				//Pause the audio service
				Intent playerIntent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(playerIntent);
			}
		}
		else if (resId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
		else if (resId == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlayingPlaylist()) {
				Intent playerIntent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(playerIntent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter =
				        recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (resId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent playerIntent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(playerIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter =
				        recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (resId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (resId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each step.
			Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
		}
	}
	
	private boolean differsFromLastBadStream(String url)
	{
		// False for null; otherwise true unless the URL equals lastBadStreamUri.
		return url != null && !url.equals(lastBadStreamUri);
	}
	
	private void setRingtone(int index, int ringtoneType)
	{
		// Checks in order: storage mounted, playlist present, valid item, not a live stream, and
		// phone service when the type is ringtone. The first failed check shows a toast; if all
		// pass, SetRingtoneService receives the item, folder and type.
		String externalStorageState = Environment.getExternalStorageState();
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = 
				playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item == null) {
				Toast.makeText(this, 
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.type.isLiveStream()) {
				String message = getString(
						R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.garlevel.qatami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.garlevel.qatami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
			
			return;
		}

		String message = getString(
				R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.garlevel.qatami.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.garlevel.qatami.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the local
	 * playlist, a missing one triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is true when the service
				// exists and either has no playlist or isSameAs the old local playlist, meaning
				// the service was following this screen.
				boolean restartService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// The saved modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist result = Audio454776_PlaylistManager.getCurrentPlaylist();
				if (result == null)
					return;

				playlist = result;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				// Syncs the service before the view refresh, so refreshPlaylistView's auto-play
				// check sees the new list in the service.
				syncServicePlaylist(playlist);

				refreshPlaylistView();

				updateModeIndicators();

				// Saves straight after loading, so the stored file matches the list now shown.
				savePlaylist();

				if (restartService) {
					audioService.setPlaylist(playlist);
					audioService.pendingSeekPosition = 0;
				}

				refreshPlaybackUi();
				
				if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
					// Get the blink going
					startBlinking();
				}
			}
			else if ("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the Playlist
				expandPlaylist();
			}
			else if ("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without the save, since the expand request already asked
				// the manager to save.
				boolean restartService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist result = Audio454776_PlaylistManager.getCurrentPlaylist();  //Fetches expanded list
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeekPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.garlevel.qatami.Audio454776.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.STATUS");
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING changes the UI.
				if (statusString != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_LOADING :
						case ERROR_SAVING :
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files on disk and the service's playback state. It returns whether any record changed, and
	 * onPostExecute redraws the rows in that case.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * doInBackground reads everything through this field, so it must be assigned before
		 * execute.
		 */
		Audio454776 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean respectKeepCached = CachePreferences.isCacheEnabled();
				boolean canDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSameAs =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() stands in as the current item, so no
					// track counts as current.
					AudioItem currentItem = (isSameAs) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(fromUri);

								// Verify status and delete as needed
								if (cacheItem.downloaded) {
									// The downloaded flag is cleared when keep-cached is off or
									// the file is missing; a record in DOWNLOADED state without
									// the flag regains it when the file exists, and goes back to
									// NONE otherwise.
									if (!(respectKeepCached && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (respectKeepCached && activity.cachedFileExists(cacheItem.filePath))
										activity.audioCacheService.setDownloaded(fromUri, true);
									else {
										activity.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable tracks start
								// downloading; live streams are skipped.
								if (canDownload &&
										(state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {  //If external must start streaming instead
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
												(state == CacheItem.CacheState.STREAMING)) &&
										(!isSameAs || !isCurrentItem)) {
									// A record still marked playing or streaming for a track that
									// is no longer current is set to STOPPED.
									activity.audioCacheService.setStatus(
											fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track is marked STREAMING or PLAYING while playing and
							// PAUSED when paused; when the service is stopped its record is left
							// as it is.
							if (isSameAs && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused())
										continue;

									activity.audioCacheService.setStatus(
											fromUri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without the service only the download records are reconciled, using the same
					// rules as above.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;

							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(fromUri);

								// Verify status and delete as needed
								if (cacheItem.downloaded) {
									if (respectKeepCached && activity.cachedFileExists(cacheItem.filePath))
										continue;

									activity.audioCacheService.setDownloaded(fromUri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (respectKeepCached && activity.cachedFileExists(cacheItem.filePath))
										activity.audioCacheService.setDownloaded(fromUri, true);
									else {
										activity.audioCacheService.setStatus(
												fromUri, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}

			return (new Boolean(changed));
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task completed without cancellation and reported a
			// change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}
}
