/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a stored playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which keeps the status in a field and in private SharedPreferences, so the
 * static query methods can read it from other components. The loaded or expanded playlist is kept
 * in a static field shared with other classes, and outcomes are sent as local broadcasts. CANCEL
 * is handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * each step.
 */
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

public class Audio454776_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance, which IntentService destroys once its
	 * queue is empty. It is replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work that
	 * onHandleIntent started on the worker thread. Every load and save replaces it, so
	 * cancellation reaches the latest loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/**
	 * Mirror of the persisted status. broadcastError and the not-loaded broadcast read it, so it
	 * must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio454776_PlaylistManager() {
		super("Audio454776_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, so loadPlaylist skips the staleness test.
	 * Without that extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio454776_PlaylistManager.class);
		intent.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME", filename);
		intent.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus and answers UNKNOWN when none is stored. The
	 * stored string must be a PlaylistStatus name, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.garlevel.qatami.Audio454776.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusString = preferences.contains("STATUS") ? preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
				: null;
			if (statusString != null) {
				result = PlaylistStatus.valueOf(statusString);
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.garlevel.qatami.Audio454776.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
	 * reads the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		PlaylistStatus status;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long start = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Age is measured from the moment before the read. Example: with a one-day
					// limit of 86,400,000 ms, a file modified 90,000,000 ms before start is STALE.
					// A modification time after start gives a negative age, which is also STALE.
					long age = start - playlistStore.lastModified;

					// a non-positive maximum age accepts a stored playlist of any age
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					result = playlistStore.build(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here, before onHandleIntent checks for cancellation
					// or publishes the playlist.
					AudioService.onPlaylistLoaded(result);
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return result;
	}

	/**
	 * Any invalid argument, including a null filename passed from EXPAND, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast carrying the filename. Only a successful save
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME", filename);

				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * The field and the preferences are updated together. commit writes synchronously, so a
	 * getStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.garlevel.qatami.Audio454776.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, a running save is not cancelled. Loads and other saves are
		// marked for cancellation.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isBuilding())) {
			playlistExpander.cancel(); 
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty request still
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.garlevel.qatami.PlaylistManager." +
					"extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation wins over the load result: even a playlist that loaded is discarded
				// and CANCELLED_LOADING is broadcast. The expander check also covers an expand
				// cancelled earlier in this instance.
				if (cancelled ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME", filename);
							i.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.PLAYLIST_ID",
								playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.STATUS", status.name());
						i.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME", filename);

						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
				// Without one it ends with ERROR_EXPANDING and an error broadcast carrying neither
				// filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager." +
						"extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager." +
						"extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager." +
						"extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager." +
						"extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.garlevel.qatami.PlaylistManager." +
						"extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING with no filename
					// reaches savePlaylist and ends as ERROR_SAVING. Only an empty string disables
					// saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						"com.garlevel.qatami.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources r = getResources();

						if (r != null) {
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

							if (playlistExpander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);

								// The builder starts from the current playlist's id and title,
								// copies its other metadata, then appends the four parallel arrays
								// of track data.
								Playlist.PlaylistBuilder expander = playlistExpander;
								expander.author = currentPlaylist.author;
								expander.info = currentPlaylist.info;
								expander.description = currentPlaylist.description;
								expander.image = currentPlaylist.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel from onStartCommand during expansion
					// suppresses the EXPANDED result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist; the static field is
							// replaced just below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Audio454776_PlaylistManager.currentPlaylist = playlist;
								i.putExtra("com.garlevel.qatami.PlaylistManager." + "extra.PLAYLIST_ID",
									playlist.id);

								broadcastManager.sendBroadcast(i);
							}

							// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
							// followed by SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whichever playlist is current when this intent is handled, not the one
				// current when SAVE was sent.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garlevel.qatami.PlaylistManager." + "extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// done in onStartCommand
			}
		}
	}

	@Override   
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as CANCEL arrives, whereas onHandleIntent would see it
		// only after queued work finishes. The intent is still passed to super and later reaches
		// the empty CANCEL branch.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
