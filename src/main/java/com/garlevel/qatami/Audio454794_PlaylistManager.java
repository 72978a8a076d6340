/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it
 * back, all on the IntentService worker thread, reporting each outcome as a local broadcast. A
 * load stores its result in the static currentPlaylist, an expand reads and replaces it, and a
 * save writes it out, so expand and save need an earlier load or setCurrentPlaylist call. Every
 * state change goes through setStatus, which also writes it to shared preferences so the static
 * helpers can read progress from other components. Cancel requests are handled on the main thread
 * in onStartCommand by flagging the live loader or expander, which the worker thread checks after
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

public class Audio454794_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so it is available before any intent is handled; every broadcast from
     * this class stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class clears it again.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each expand, and held in a field so the main thread can cancel it while
     * addTracks or build is running.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Replaced for each load and each save; onDestroy and onStartCommand use it to request
     * cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives a single service instance; load and expand write it, and expand and
     * save read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * broadcastError reads this field, so callers must call setStatus before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Prefix for the action and broadcast names; getPrefix exposes it so other code can build the
     * same strings.
     */
    private static final String PREFIX = "com.garlevel.qatami.Audio454794.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.garlevel.qatami.Audio454794.PlaylistManager";

    private static final String STATUS = "STATUS";
	
	private static final String ACTION_EXPAND = PREFIX.concat("action.EXPAND");
	
	private static final String EXTRA_PLAYLIST_ID = "com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_FILENAME = "com.garlevel.qatami.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_TITLES_RES_ID = "com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD = PREFIX.concat("action.LOAD");

	/**
	 * When this extra is absent the load uses one day; a value of zero or below turns the
	 * staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.garlevel.qatami.PlaylistManager.extra.STATUS";

    private static final String ACTION_CANCEL = PREFIX.concat("action.CANCEL");

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX.concat("broadcast.PLAYLIST_LOADED");
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX.concat("broadcast.PLAYLIST_SAVED");
	
	private static final String BROADCAST_ERROR = PREFIX.concat("broadcast.ERROR");

    private static final String ACTION_SAVE = PREFIX.concat("action.SAVE");

    public Audio454794_PlaylistManager() {
		// IntentService uses this string to name its single worker thread.
		super("Audio454794_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist being saved is left to finish, so the file is not cut off mid-write; an
        // expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isLoading() || loader.isSaving())) {
        		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        	}
        }
        if (expander != null && (expander.isRunning() || expander.isBuilding())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
            	if (loader != null) {
            		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            	}
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	// Get the filename:
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Get the max age of the playlist file:
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	// Load the playlist:
            	Playlist playlist = null;
            	// A null or empty filename never reaches the loader and is reported as
            	// ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // Checked after the load because a cancel can arrive while the file is being read;
                // a playlist that has already been loaded is then discarded.
                if (cancelled 
                    || (loader != null && loader.isCancelled()) 
                    || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Post an intent to say we have loaded the playlist:
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        Playlist playlist = null;
		        String currentPlaylistId = null;
		        Resources res = null;
		        // The local copy shadows the static field, so later writes to the field do not
		        // affect this expand.
		        final Playlist currentPlaylist = getCurrentPlaylist();
		        if (currentPlaylist != null) {
		            currentPlaylistId = currentPlaylist.id;
		            // A missing extra yields resource id 0, which getStringArray cannot resolve,
		            // so callers must supply all four array ids.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; if the flag is set, savePlaylist
					// then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            // Expand the playlist:
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	playlist = null;
		            	return;
					} else if (currentPlaylist != null) {
						// Get the resources:
						res = getResources();
						if (res != null) {
						    // Use the builder to do the work
						    // in case it needs cancelling later:
                            this.expander = new Playlist.PlaylistBuilder(
                            		currentPlaylist.id, 
									currentPlaylist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										trackTypes = res.getStringArray(trackTypesResId);
                                // The defaults are copied from the current playlist, so the
                                // expanded playlist keeps its album art, mute track and
                                // background.
                                expander.defaultAlbumArtOrLogoResId = currentPlaylist.defaultAlbumArtOrLogoResId;
                                expander.defaultMuteTrackResId = currentPlaylist.defaultMuteTrackResId;
                                expander.defaultBackgroundResId = currentPlaylist.defaultBackgroundResId;
                                expander.muteTrackIndex = currentPlaylist.muteTrackIndex;
                                playlist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
						    }
						}
					}
					// The playlist may already be built by now; a cancel that arrived during the
					// build discards it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
		            }
		            if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                // The audio service is told before any broadcast receiver runs.
		                AudioService.onPlaylistExpanded(playlist);
		                if (playlist != null) {
    		                // Post an intent to say we have expanded the playlist:
    		                final Intent expandedIntent = new Intent();
    		                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		                // The expanded playlist replaces the loaded one, so a later
    		                // ACTION_SAVE writes the expanded version.
    		                Audio454794_PlaylistManager.currentPlaylist = playlist;
    		                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(expandedIntent);
		                }
		                if (saveAfterExpanding) {
		                	// Save the playlist:
		                	savePlaylist(playlist, filename);
	                	}
		            } else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, currentPlaylistId);
		            }
            	} else {
            		// Reached when nothing was loaded or set beforehand, so the error carries
            		// neither a filename nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                // If there is no current playlist or filename, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist:
                final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            }
        }
    }
	
	/**
	 * Returns null in every outcome except a fresh load, leaving STALE, NOT_FOUND or ERROR_LOADING
	 * in status for the caller to broadcast. A cancelled load that has not failed leaves the
	 * status at LOADING, and the caller's cancel check then replaces it.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
	    // Build a playlist object from the file:
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
    			// The time is taken before loading, so the time spent reading the file does not
    			// count toward its age.
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				// Figure out how old the playlist file is:
    				final long ageMillisecs = now - loader.lastModified;
    				// If too old, return with a status of STALE:
    				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
    					setStatus(PlaylistStatus.STALE);
    	                return null;
    	            }
	    			playlist = loader.build(this);
		            setStatus(PlaylistStatus.FRESH);
    	            AudioService.onPlaylistLoaded(playlist);
	    		} else if (loader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
			    e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
        return playlist;
	}

    /**
     * Success returns early; an invalid playlist or filename, or an IOException, falls through to
     * a single ERROR_SAVING path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the playlist:
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
    		// Replacing the shared loader means onStartCommand can still cancel a save, although
    		// onDestroy leaves it alone while status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, filename);
    	        setStatus(PlaylistStatus.SAVED);
    	        // Post an intent to say we have saved the playlist:
    	        final Intent savedIntent = new Intent();
    	        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
	/**
	 * The field is updated before the preferences write, so broadcastError sees the new value even
	 * if the preferences are unavailable.
	 */
	private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Get shared preferences:
        final SharedPreferences sharedPreferences = getSharedPreferences(
        		PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Get a shared preferences editor:
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Write the status:
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new status.
                editor.commit();
            }
        }
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast an error:
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains the error to receivers, for example CANCELLED_LOADING versus
        // ERROR_LOADING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(errorIntent);
   	}
	
	/**
	 * A maximum age of 0 turns the staleness check off, so any file that reads without error loads
	 * as FRESH.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454794_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * An expand counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix () {
		return PREFIX;
	}

	/**
	 * EXPANDING counts as saving too, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Returns UNKNOWN when no status has been written. Stored values come only from setStatus,
     * which writes an enum name; valueOf would throw on any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get shared preferences:
        SharedPreferences sharedPreferences = null;
        sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // Read the last saved status, if any:
        if (sharedPreferences != null
            && sharedPreferences.contains(STATUS))
        {
	        status = PlaylistStatus.valueOf(
            	sharedPreferences.getString(STATUS, 
            		PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Lets other code supply the playlist that a later expand or save will work on, without
     * loading it from a file.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist  = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

}
