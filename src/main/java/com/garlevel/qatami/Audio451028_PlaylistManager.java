package com.garlevel.qatami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it reaches work already running. The volatile
 * fields are shared between those threads. Status is also kept in shared preferences so other
 * components can read it through getStatus.
 */
public class Audio451028_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared by every caller. LOAD, EXPAND and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The current status of the <code>PlaylistManager</code>.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Whether the <code>PlaylistManager</code> has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The <code>PlaylistLoader</code> used by the
	 * <code>PlaylistManager</code>.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The <code>PlaylistBuilder</code> used by the
	 * <code>PlaylistManager</code>.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Name of the worker thread.
	 */
	public Audio451028_PlaylistManager() {
		super("Audio451028_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load the playlist for a specified playlist file.
	 * 
	 * @param context the current <code>Context</code>
	 * @param playlistFileName the name of the playlist file
	 * @return the constructed <code>Intent</code>
	 */
	static Intent createLoadIntent(
		final Context context,
		final String playlistFileName) {
		// These intents always pass max age 0, which skips the age check. An intent lacking the
		// extra gets one day instead.
		final Intent intent = new Intent(
			getPackagePrefix() + "action.LOAD",
			null,
			context,
			Audio451028_PlaylistManager.class);
		intent.putExtra(
			"com.garlevel.qatami.PlaylistManager.extra.FILENAME",
			playlistFileName);
		intent.putExtra(
			"com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L); // Ignore the age of the playlist file
		return intent;
	}
	
	/**
	 * Gets the status of the <code>PlaylistManager</code>.
	 * 
	 * @param context the context used to read the stored status
	 * @return the status of the <code>PlaylistManager</code>
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
			"com.garlevel.qatami.Audio451028.PlaylistManager",
			Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a current enum
				// name.
				status = PlaylistStatus.valueOf(
					pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Gets the prefix of the action and broadcast names.
	 * 
	 * @return the prefix
	 */
	public static String getPackagePrefix() {
		return "com.garlevel.qatami.Audio451028.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio451028_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist to a playlist file.
	 * 
	 * @param playlist the <code>Playlist</code> to be saved
	 * @param playlistFileName the name of the playlist file
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String playlistFileName) {
		if (playlist != null
				&& playlistFileName != null
				&& !"".equals(playlistFileName)) {
			// SAVING is stored before the write, so readers see it during the save.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
					"com.garlevel.qatami.PlaylistManager.extra.FILENAME",
					playlistFileName);
				broadcastManager.sendBroadcast(broadcast);
				// Success returns here. A null playlist, an empty or null name, or an IOException
				// all end in ERROR_SAVING and an error broadcast.
				return;
			}
			catch (final IOException e) {
				// There was a problem writing the file.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * Sets the status of the <code>PlaylistManager</code>.
	 * 
	 * @param status the status of the <code>PlaylistManager</code>
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field is set first, then stored. commit writes synchronously on the calling thread.
		final SharedPreferences pref = getSharedPreferences(
			"com.garlevel.qatami.Audio451028.PlaylistManager",
			Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends a broadcast with information about the current error.
	 * 
	 * @param playlistFileName the name of the current playlist file
	 * @param playlistId the ID of the current playlist
	 */
	private void broadcastError(
		final String playlistFileName,
		final String playlistId) {
		// The STATUS extra carries whatever status was set just before, so callers must set the
		// status first.
		final Intent broadcast = new Intent();
		broadcast.setAction(getPackagePrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"com.garlevel.qatami.PlaylistManager.extra.STATUS",
			status.name());
		if (playlistFileName != null) {
			broadcast.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.FILENAME",
				playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(
				"com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Loads a playlist for the specified playlist file.
	 * 
	 * @param playlistFileName the playlist file name
	 * @param maxAgeMillis the max age in milliseconds
	 * @return the loaded <code>Playlist</code>
	 */
	private Playlist loadPlaylist(
		final String playlistFileName,
		final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the load time does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled load returns null without changing status, which stays as the caller
				// set it; a failed one gives ERROR_LOADING.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// A negative age (modified in the future) counts as stale. Example: max age
					// one day, file 25 hours old, so STALE.
					final long age = now - loader.lastModified;
					if (maxAgeMillis <= 0L
							|| !(age < 0 || age > maxAgeMillis)) {
						// AudioService is notified before onHandleIntent makes this the current
						// playlist.
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify AudioService of the loaded playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// The playlist file is stale.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				// The playlist file does not exist or cannot be read.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				// Some other problem.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the current <code>Playlist</code>.
	 * 
	 * @return the current <code>Playlist</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether the <code>PlaylistManager</code> is expanding a
	 * playlist.
	 * 
	 * @return <code>true</code> if the <code>PlaylistManager</code> is
	 *         expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the <code>PlaylistManager</code> is loading or
	 * expanding a playlist.
	 * 
	 * @return <code>true</code> if the <code>PlaylistManager</code> is
	 *         loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the <code>PlaylistManager</code> is saving or
	 * expanding a playlist.
	 * 
	 * @return <code>true</code> if the <code>PlaylistManager</code> is saving
	 *         or expanding a playlist
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// One-time initializations:
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here, so a save in progress can finish. A
		// running builder is always cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading()
					|| loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (builder != null
				&& (builder.isRunning()
					|| builder.isBuilding())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.LOAD").equals(action)) {
				// Attempt to load a whole playlist in one go. If it succeeds,
				// it will be stored as the current playlist and
				// PLAYLIST_LOADED will be sent. If it fails,
				// PLAYLIST_NOT_LOADED will be sent.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent
					.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME");
				// One day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(
					"com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS); // 24 hours
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					final Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
					// Even a loaded playlist is dropped if any cancel flag is set.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist becomes the current playlist
								// at this point.
								currentPlaylist = newPlaylist;
								broadcast.putExtra(
									"com.garlevel.qatami.PlaylistManager.extra.FILENAME",
									playlistFileName);
								broadcast.putExtra(
									"com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// Attempt to load playlist failed. Broadcast report.
							final Intent broadcast = new Intent();
							broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS here is NOT_FOUND, STALE or ERROR_LOADING, as left by
							// loadPlaylist.
							broadcast.putExtra(
								"com.garlevel.qatami.PlaylistManager.extra.STATUS",
								status.name());
							broadcast.putExtra(
								"com.garlevel.qatami.PlaylistManager.extra.FILENAME",
								playlistFileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
				// Expand the current playlist and load it as the new current
				// playlist. If it succeeds, PLAYLIST_EXPANDED will be sent. If
				// it fails, ERROR_EXPANDING will be sent.
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded.
				final Playlist currentPlaylist = Audio451028_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// All four resource ids are required. A missing one gives 0, and
					// getStringArray(0) throws Resources.NotFoundException, which is not caught
					// here.
					final int filesResId = intent.getIntExtra(
						"com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID",
						0);
					final int titlesResId = intent.getIntExtra(
						"com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID",
						0);
					final int descriptionsResId = intent.getIntExtra(
						"com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
					final int trackTypesResId = intent.getIntExtra(
						"com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
					final String playlistFileName = intent
						.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME");
					// A null file name passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFileName)
						&& intent.getBooleanExtra(
							"com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist newPlaylist = null;
					if (!cancelled) {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								builder = new Playlist.PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.title);
								if (builder != null) {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources
										.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
									builder.name = currentPlaylist.name;
									builder.description = currentPlaylist.description;
									builder.author = currentPlaylist.author;
									builder.language = currentPlaylist.language;
									newPlaylist = builder.addTracks(
										fileNames,
										titles,
										descriptions,
										trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// A build cancelled midway returns before the current playlist is replaced.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Done
						return;
					}
					if (newPlaylist != null) {
						// At this point the playlist was expanded successfully.
						// Update the current playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the expanded playlist to AudioService.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService has received the expanded playlist.
							Audio451028_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(
								"com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so status moves on to
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Can't expand when there is no current playlist file to
					// expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent
					.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio451028_PlaylistManager.currentPlaylist, playlistFileName);
			}
			else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId) {
		// Runs on the main thread, so cancel flags take effect while the worker is busy.
		if (intent != null
				&& (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
			// Never reset, so it holds for the rest of this instance's life.
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
