/*
 * Runs playlist load, expand and save jobs as an IntentService. Each LOAD, EXPAND or SAVE intent
 * is handled in turn on the worker thread, and its outcome goes out as a local broadcast carrying
 * the filename, playlist id or status. A successful load or expansion replaces the static current
 * playlist, which EXPAND and SAVE then work from, so one of those must happen before them. Every
 * status change is written to private SharedPreferences so the static isLoading, isSaving and
 * isExpanding queries can read it from other components. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the active loader and
 * builder, which the worker checks after its step.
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

public class Audio453500_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance and is read through getPlaylist; a
     * successful LOAD or EXPAND replaces it, and setCurrentPlaylist sets it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status;
    /**
     * These fields are volatile because onStartCommand and onDestroy reach them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths check it to report a
     * cancelled result.
     */
    private volatile boolean cancelRequested;
    /**
     * Created in onCreate; every result and error broadcast goes through it, so they stay inside
     * the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio453500_PlaylistManager() {
        super("Audio453500_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra gets one day by default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.garlevel.qatami.Audio453500.PlaylistManager.action.LOAD", null, context, Audio453500_PlaylistManager.class);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable or failed, with the matching
     * status. It also returns null, leaving the status as is, when the loader reports cancelled
     * after load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.loader;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before load runs, so the file's age is measured from when
                // loading began and the time spent reading does not add to it.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // lastModified is filled in by load. With a max age of one day (86,400,000 ms)
                    // and a file modified 25 hours earlier, age is 90,000,000, which is over the
                    // limit, so STALE is set and null returned.
                    final long age = currentTimeMillis - this.loader.lastModified;
                    // A positive max age rejects playlists that are older than it or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.build(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader that has not failed keeps the LOADING status; onHandleIntent
                // sees isCancelled and turns it into CANCELLED_LOADING.
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (final FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any ContextWrapper and not only
     * inside the service; a missing key yields UNKNOWN. The stored string comes from
     * status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.garlevel.qatami.Audio453500.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Shared leading part of the action and broadcast names used here; the extra keys and the
     * preferences file name do not start with it.
     */
    public static String getPrefix() {
        return "com.garlevel.qatami.Audio453500.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio453500_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Saves through a PlaylistLoader wrapping the playlist. On success it sends PLAYLIST_SAVED
     * with the filename; on a null playlist, a null or empty filename, or an IOException it sends
     * an ERROR broadcast with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError because the broadcast's status extra is read
            // from the field.
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a status
     * query made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.garlevel.qatami.Audio453500.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast. Its status extra comes from the field, so each caller runs
     * setStatus first; a null filename or id leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getPlaylist() {
        return Audio453500_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // LOADING and EXPANDING both count as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // SAVING and EXPANDING both count as saving, as an EXPAND job may save its result
        // afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onStartCommand or onHandleIntent,
        // and every branch there may broadcast through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running loader is told to cancel unless the status is SAVING, so destroying the
        // service does not set a cancel mode on a save; an active builder is cancelled in either
        // case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.builder != null && (this.builder.isBuilding() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread, in the
        // order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.garlevel.qatami.Audio453500.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename check so status queries see it for the
                // whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is one day; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.garlevel.qatami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal wins over the load result.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast so a receiver calling
                            // getPlaylist gets the new playlist.
                            Audio453500_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.garlevel.qatami.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.garlevel.qatami.Audio453500.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or a
                // setCurrentPlaylist call; without one it reports ERROR_EXPANDING with no filename
                // or id.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio453500_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    // The id is kept so error broadcasts after building still name the playlist.
                    final String id = playlist.id;
                    // The four extras hold resource ids of string arrays that supply the file
                    // names, titles, descriptions and track types; each defaults to 0 when absent.
                    final int filesResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.garlevel.qatami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garlevel.qatami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building ends the job here with
                    // CANCELLED_EXPANDING and the playlist's id.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        expandedPlaylist = null;
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title; author,
                            // source, language and category are copied over next, and the tracks
                            // come from the four resource arrays.
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.builder == null) {
                                expandedPlaylist = null;
                            }
                            else {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.builder.author = playlist.author;
                                this.builder.source = playlist.source;
                                this.builder.language = playlist.language;
                                this.builder.category = playlist.category;
                                expandedPlaylist = this.builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation is checked first, so a cancel during the build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.garlevel.qatami.Audio453500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // As with loading, currentPlaylist is replaced before the broadcast so
                            // receivers can read the expanded playlist.
                            Audio453500_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.garlevel.qatami.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast and uses the same
                        // FILENAME extra. It moves the status to SAVING and then SAVED or
                        // ERROR_SAVING, replacing EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when no resources were available or the builder produced
                        // nothing; reports ERROR_EXPANDING with the playlist id.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
            }
            else if ("com.garlevel.qatami.Audio453500.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio453500_PlaylistManager.currentPlaylist, intent.getStringExtra("com.garlevel.qatami.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.garlevel.qatami.Audio453500.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, so CANCEL takes
        // effect here at once instead of waiting behind queued jobs. It flags the request, cancels
        // the loader and builder, then asks the service to stop.
        if (intent != null && "com.garlevel.qatami.Audio453500.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
