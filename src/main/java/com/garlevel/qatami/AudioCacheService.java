/*
 * Keeps the map of cached audio items for one current cache file and drives the services that
 * download audio, load, save and update cache files, reacting to their local broadcasts through
 * four inner receivers and re-announcing results as AudioCache broadcasts. Downloads started by
 * enqueueDownload raise activeDownloads and put the service in the foreground; each finish, cancel
 * or error path lowers the count, and at zero the map is saved if it changed and the foreground
 * notification is dropped. The static cacheMaps registry hands maps between components by file
 * name, since the saver and loader intents carry only names. currentFile, loadingFile, savingFile
 * and nextFile track which file is current, loading, saving or waiting for a save to end. Every
 * status change stamps lastChangeTime, and a finished save copies its start time into
 * lastSaveTime, so hasChanged decides whether another save is due.
 */
package com.garlevel.qatami;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController by forwarding the setters to the current map; bound clients get
 * this instance through ServiceBinder.
 */
public class AudioCacheService extends Service implements AudioCacheController {

  /**
   * Outside listener told of each status change after the STATUS_CHANGE broadcast; skipped while
   * null.
   */
  private AudioCacheController.StatusListener listener;

  /**
   * Millisecond stamps: lastChangeTime moves on each status change, load or merge, and
   * lastSaveTime moves only when a save succeeds.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Stamped when a saver starts and copied to lastSaveTime on SAVED, so a change made during the
   * save still counts as unsaved.
   */
  private long saveStartTime;
  /**
   * Name of the file the current map belongs to; stays empty until one is selected, and is stamped
   * on each download so its broadcasts can be matched back.
   */
  private String currentFile = "";
  /**
   * File a plain load was started for; it matches loader broadcasts and blocks a second load of
   * the same file. onCreate sets it to empty.
   */
  private String loadingFile;
  /**
   * File a saver is running for; only saver broadcasts for this name are acted on, and startSaver
   * refuses to start it twice.
   */
  private String savingFile;
  /**
   * File to load once the running save ends; the saver receiver starts it and clears it.
   */
  private String nextFile = "";
  /**
   * URIs whose downloads are in flight; the set is reset to null whenever it empties, so every
   * reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads started by enqueueDownload and not yet finished; it is clamped at zero,
   * and reaching zero triggers a save and leaves the foreground.
   */
  private int activeDownloads;

  /**
   * Maps keyed by cache file name, shared by all instances in the process; created on first put,
   * so lookups before that return null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Ignores a null or empty key; a null map removes the entry instead, because ConcurrentHashMap
   * accepts no null values.
   */
  public static void putCacheMap(String key, AudioCacheMap map) {
    if (key == null || key.length() <= 0) {
      return;
    }
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps == null) {
      return;
    }
    if (map == null) {
      cacheMaps.remove(key);
    } else {
      cacheMaps.put(key, map);
    }
  }

  /**
   * Returns null for a null or empty key, before any put, or when nothing is registered under the
   * key.
   */
  public static AudioCacheMap getCacheMap(String key) {
    if (key != null && key.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(key);
    }
    return null;
  }

  /**
   * Example: a change at 1000 ms and a save that started at 900 ms leave 1000 > 900, so the map
   * still counts as changed.
   */
  private boolean hasChanged() {
    return lastChangeTime > lastSaveTime;
  }

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Built once and reused, so progress updates only change text and bar; the channel id matches
   * the one created in onCreate, and onlyAlertOnce keeps updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Accepts a download broadcast when it was started for the current file or its URI is tracked in
   * the current map; otherwise DOWNLOADED hands the result to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFile = intent.getStringExtra("com.garlevel.qatami.extra.AUDIO_CACHE_FILENAME");
      // enqueueDownload stamps currentFile into the download, so a download started before a
      // switch to another file gives false here.
      boolean isCurrentFile = (audioCacheFile != null && audioCacheFile.equals(currentFile));
      if ("com.garlevel.qatami.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
        // Marking the URI pending here lets the finish, cancel and error branches below count it
        // off.
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
          String toPath = intent.getStringExtra("com.garlevel.qatami.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPending(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      } else if ("com.garlevel.qatami.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.garlevel.qatami.extra.TO_PATH");
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // The play intent is the one passed through from enqueueDownload; if it was cancelled,
            // playback is skipped.
            if (intent.getBooleanExtra("com.garlevel.qatami.extra.AUTOPLAY", false)) {
              PendingIntent playIntent = intent.getParcelableExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT");
              if (playIntent != null) {
                try {
                  playIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                  // do nothing
                }
              }
            }
            // Computed before removal from pendingDownloads, because isPending would be false
            // afterwards.
            boolean countRemaining = (isCurrentFile || isPending(fromUri));
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            // stopForeground(true) also removes the progress notification once the last counted
            // download ends; the save runs first so finished items are written.
            if (countRemaining) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download stamped with another cache file is recorded in that file by
          // AudioCacheUpdater; it gets all of the original extras, with file name, key and path
          // set on top.
          if (!isCurrentFile) {
            String toPath = intent.getStringExtra("com.garlevel.qatami.extra.TO_PATH");
            if (audioCacheFile != null && !audioCacheFile.isEmpty() &&
                    fromUri != null && !fromUri.isEmpty() &&
                    toPath != null && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent("com.garlevel.qatami.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.garlevel.qatami.extra.AUDIO_CACHE_FILENAME", audioCacheFile)
                      .putExtra("com.garlevel.qatami.extra.KEY", fromUri)
                      .putExtra("com.garlevel.qatami.extra.PATH", toPath);
              // ContextCompat picks startForegroundService on API 26 and up and plain startService
              // below it.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.garlevel.qatami.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
          // Missing extras default to 0; both values are narrowed to int for the progress bar.
          long progressBytes = intent.getLongExtra("com.garlevel.qatami.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.garlevel.qatami.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.garlevel.qatami.extra.TO_PATH");
          String displayName = (toPath != null ? AudioCacheService.getDisplayName(toPath) : "");
          Notification notification = getNotificationBuilder()
                  .setContentText(displayName)
                  .setProgress((int) total, (int) progressBytes, false)
                  .build();
          // Same id as the startForeground call in enqueueDownload, so this replaces the
          // foreground notification instead of adding one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.garlevel.qatami.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
        // A cancelled download is counted off exactly as a finished one, but the map records
        // CANCELLED and nothing is broadcast here.
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          boolean countRemaining = (isCurrentFile || isPending(fromUri));
          if (countRemaining) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.garlevel.qatami.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
        // With a message the ERROR broadcast names the URI; without one it is sent with an empty
        // file.
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isTracked(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.garlevel.qatami.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            broadcastErrorMessage(fromUri, errorMessage);
          } else {
            broadcastError();
          }
          boolean countRemaining = (isCurrentFile || isPending(fromUri));
          if (countRemaining) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Creates the set on demand; adding a URI already present leaves it unchanged.
   */
  private void addPending(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Null-safe for both the set and the URI, so it returns false after the set was reset to null.
   */
  final boolean isPending(String fromUri) {
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
  }

  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Each outcome clears savingFile, so the same file can be saved again, and starts the load that
   * was waiting in nextFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlevel.qatami.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        if (audioCacheFilename != null && audioCacheFilename.equals(savingFile)) {
          // Stamping the time the save started makes hasChanged false until the next status
          // change, and keeps a change made while it ran for the next save.
          lastSaveTime = saveStartTime;
          broadcastSaved(audioCacheFilename);
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      } else if ("com.garlevel.qatami.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        if (audioCacheFilename != null && audioCacheFilename.equals(savingFile)) {
          broadcastCancelled(audioCacheFilename);
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      } else if ("com.garlevel.qatami.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        if (audioCacheFilename != null && audioCacheFilename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      }
    }
  }

  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Handles two kinds of load: plain loads from startLoader, and merge loads from loadCache
   * flagged MERGE_AND_DELETE.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlevel.qatami.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
          return;
        }
        boolean deleteAfterLoading = intent.getBooleanExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", false);
        // A plain load is used only if its file is still current; setCurrentFile with true takes
        // the map now registered under the name and merges the current map into it unless it is
        // the same object.
        if (!deleteAfterLoading) {
          if (audioCacheFilename.equals(currentFile)) {
            setCurrentFile(audioCacheFilename, true);
            if (audioCacheFilename.equals(nextFile)) {
              nextFile = "";
            }
            // Stamping a change makes hasChanged true, so the merged result is saved later.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(audioCacheFilename);
            loadingFile = "";
          }
          return;
        }
        boolean merged = false;
        // The current file is never merged into itself, since the step below deletes the merged
        // file.
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(currentFile)) {
          AudioCacheMap sourceMap = getCacheMap(audioCacheFilename);
          if (sourceMap != null) {
            if (sourceMap != null) {
              // The loaded map takes over this service's callbacks, absorbs the current entries,
              // becomes current and is registered under currentFile, which putCacheMap ignores
              // while currentFile is empty.
              sourceMap.deleteCallback = deleteCallback;
              sourceMap.statusListener = statusListener;
              if (sourceMap != cacheMap && cacheMap != null) {
                sourceMap.merge(cacheMap);
              }
              cacheMap = sourceMap;
              putCacheMap(currentFile, cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory.
            File deleteFile = getFileStreamPath(audioCacheFilename);
            String deletePath = deleteFile.getAbsolutePath();
            if (deleteFile.exists()) {
              // the outcome of deleting the merged cache file is not used
              new FileDeleteTask(new FileDeleteTask.ResultListener() {
                @Override
                public final void onResult(boolean result) {
                }
              }).execute(deletePath);
            }
            // Recording the file as not found makes loadCache skip it from now on; it is also
            // dropped from the registry.
            markNotFound(AudioCacheService.this, audioCacheFilename);
            if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cacheMaps != null) {
              cacheMaps.remove(audioCacheFilename);
            }
            merged = true;
          }
        }
        if (merged) {
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(audioCacheFilename);
        }
      } else if ("com.garlevel.qatami.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        // Only a cancel for the file being loaded is reported; loadingFile is cleared so it can be
        // loaded again.
        if (audioCacheFilename != null && audioCacheFilename.equals(loadingFile)) {
          broadcastCancelled(audioCacheFilename);
          loadingFile = "";
        }
      } else if ("com.garlevel.qatami.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        boolean deleteAfterLoading = intent.getBooleanExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", false);
        // In merge mode a missing file is only remembered for loadCache; in plain mode it is
        // reported as an error.
        if (deleteAfterLoading) {
          markNotFound(AudioCacheService.this, audioCacheFilename);
        } else if (audioCacheFilename != null && audioCacheFilename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.garlevel.qatami.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        boolean deleteAfterLoading = intent.getBooleanExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", false);
        // Errors in merge mode are dropped without a broadcast.
        if (!deleteAfterLoading && audioCacheFilename != null && audioCacheFilename.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Stores a true flag under the key "notfound_" plus the file name in the private preferences
   * read by loadCache; apply writes it in the background.
   */
  private static void markNotFound(Context context, String audioCacheFilename) {
    if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
      return;
    }
    SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (preferences == null) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }
    String key = "notfound_" + audioCacheFilename;
    editor.putBoolean(key, true);
    editor.apply();
  }

  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Receives the outcome of the AudioCacheUpdater handoff; every branch counts off the key if it
   * is still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.garlevel.qatami.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.garlevel.qatami.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.garlevel.qatami.extra.PATH");
          // Autoplay is honoured here as in the downloader receiver, because the updater gets the
          // original extras.
          if (intent.getBooleanExtra("com.garlevel.qatami.extra.AUTOPLAY", false)) {
            PendingIntent playIntent = intent.getParcelableExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT");
            if (playIntent != null) {
              try {
                playIntent.send();
              } catch (PendingIntent.CanceledException ce) {
                // do nothing
              }
            }
          }
          boolean countRemaining = isPending(key);
          if (countRemaining) {
            // isPending returned true, so the set is known to be non-null here.
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // DOWNLOADED is broadcast even when the key was not pending, though nothing is counted
            // off.
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.garlevel.qatami.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.garlevel.qatami.extra.KEY");
        if (key != null && key.length() > 0) {
          boolean countRemaining = isPending(key);
          if (countRemaining) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.garlevel.qatami.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.garlevel.qatami.extra.KEY");
        if (key != null && key.length() > 0) {
          boolean countRemaining = isPending(key);
          if (countRemaining) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Attached to every map made current; stamping lastChangeTime here is what makes saveIfChanged
   * write status changes.
   */
  private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState state) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key, state);
      if (listener != null) {
        listener.onStatusChanged(key, state);
      }
    }
  };

  /**
   * Example: "dir/sub/a.mp3" gives "a.mp3", "a.mp3" comes back unchanged, and a path ending in a
   * separator gives "". Backslashes are looked for only when no '/' exists.
   */
  private static String getDisplayName(String path) {
    if (path == null) {
      return "";
    }
    String displayName = "";
    int displayNameStart = path.lastIndexOf('/');
    if (displayNameStart < 0) displayNameStart = path.lastIndexOf('\\');
    if (displayNameStart >= 0) {
      displayNameStart++;
      displayName = path.substring(displayNameStart);
    } else {
      displayName = path;
    }
    return displayName;
  }

  /**
   * Maps call this after deleting an item's file: success broadcasts DELETED, failure broadcasts
   * an error carrying the formatted message.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public final void onDeleted(String key, String path, boolean result) {
      if (result) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * The current map; onCreate attaches the status listener, and onDestroy sets it to null, which
   * is why the methods below check for null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

  /**
   * The three setters forward to the current map and do nothing once it is null.
   */
  @Override
  public final void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override
  public final void setStatus(String key, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, state);
    }
  }

  @Override
  public final void setDownloaded(String key, boolean downloaded) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(key, downloaded);
    }
  }

  /**
   * Does nothing for an empty name or the file already loading; loadingFile is set before the
   * start so the LOADED broadcast can match it. No MERGE_AND_DELETE extra is sent, so the load is
   * a plain one.
   */
  final void startLoader(String audioCacheFilename) {
    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(loadingFile)) {
      Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class)
              .putExtra("com.garlevel.qatami.extra.FILENAME", audioCacheFilename);
      loadingFile = audioCacheFilename;
      startService(loaderIntent);
      if (audioCacheFilename.equals(nextFile)) {
        nextFile = "";
      }
    }
  }

  /**
   * The map is registered under the name before the saver starts, because the intent carries only
   * the name; a second save of the file already saving is refused.
   */
  private void startSaver(String audioCacheFilename, AudioCacheMap cache) {
    if (audioCacheFilename != null && audioCacheFilename.length() > 0 && cache != null && !audioCacheFilename.equals(savingFile)) {
      Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
      putCacheMap(audioCacheFilename, cache);
      saverIntent.putExtra("com.garlevel.qatami.extra.FILENAME", audioCacheFilename);
      savingFile = audioCacheFilename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }
  }

  /**
   * With no registered map for the file, a map is registered and a load started: the current one
   * with mergeCurrent, else an empty one. The LOADED broadcast then calls this again with
   * mergeCurrent true. With mergeCurrent, entries from the outgoing map are merged into the
   * incoming one.
   */
  private void setCurrentFile(String audioCacheFilename, boolean mergeCurrent) {
    AudioCacheMap map = getCacheMap(audioCacheFilename);
    if (map == null) {
      // With mergeCurrent the current map itself becomes the placeholder for the new file, so its
      // entries carry over while the load runs.
      if (!mergeCurrent || cacheMap == null) {
        cacheMap = new AudioCacheMap(deleteCallback);
      }
      cacheMap.statusListener = statusListener;
      putCacheMap(audioCacheFilename, cacheMap);
      startLoader(audioCacheFilename);
    } else {
      map.deleteCallback = deleteCallback;
      map.statusListener = statusListener;
      if (mergeCurrent && cacheMap != null && map != cacheMap) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    // currentFile changes only after the map is in place; the LOADED broadcast arrives later and
    // checks this value.
    currentFile = audioCacheFilename;
  }

  /**
   * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it
   * stays in this process and matches filters declaring that category.
   */
  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FROM_URI", key);
    intent.putExtra("com.garlevel.qatami.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FROM_URI", fromUri);
    intent.putExtra("com.garlevel.qatami.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FROM_URI", fromUri);
    intent.putExtra("com.garlevel.qatami.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String audioCacheFilename) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FILENAME", audioCacheFilename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String audioCacheFilename) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FILENAME", audioCacheFilename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String audioCacheFilename) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FILENAME", audioCacheFilename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastStatusChange(String key, CacheItem.CacheState status) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent by its enum name, so status must not be null.
    intent.putExtra("com.garlevel.qatami.extra.STATUS", status.name());
    intent.putExtra("com.garlevel.qatami.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with an empty file and no message.
   */
  final void broadcastError() {
    broadcastError("");
  }

  private void broadcastError(String file) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same action as broadcastError; receivers tell the two apart by the ERROR_MESSAGE extra.
   */
  final void broadcastErrorMessage(String file, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.garlevel.qatami.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the current map under currentFile only when a change is newer than the last save;
   * startSaver does nothing while currentFile is empty.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      System.currentTimeMillis();
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * Bound clients reach this service through the ServiceBinder wrapper.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Set in onCreate; every broadcast helper needs it, so none can run before onCreate.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Creates the notification channel, ensures a live current map, and registers each of the four
   * receivers once for its broadcast actions.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Notification channels exist only on API 26+
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The shared EMPTY map is swapped for a fresh one so that status changes never land on it.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(deleteCallback);
    }
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.garlevel.qatami.FileDownloader.broadcast.DOWNLOADED");
      receiverFilter.addAction("com.garlevel.qatami.FileDownloader.broadcast.DOWNLOADING");
      receiverFilter.addAction("com.garlevel.qatami.FileDownloader.broadcast.PROGRESS");
      receiverFilter.addAction("com.garlevel.qatami.FileDownloader.broadcast.CANCELLED");
      receiverFilter.addAction("com.garlevel.qatami.FileDownloader.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.garlevel.qatami.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.garlevel.qatami.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.garlevel.qatami.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.garlevel.qatami.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.garlevel.qatami.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.garlevel.qatami.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.garlevel.qatami.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.garlevel.qatami.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.garlevel.qatami.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.garlevel.qatami.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  /**
   * Receivers come off first, so a save started here ends without this service hearing SAVED; the
   * save must run before the map is detached and cleared.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      // Detaching the callbacks stops a map still held in the registry from calling into the
      // destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches on the intent action; START and SET_ITEM only start the service, and
   * START_NOT_STICKY keeps a killed service from being restarted.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.garlevel.qatami.AudioCache.action.START")) {

    } else if (action.equals("com.garlevel.qatami.AudioCache.action.SAVE_CACHE")) {
      // An empty file name falls back to currentFile; if both are empty, startSaver ignores the
      // request.
      String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
      if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          audioCacheFilename = currentFile;
        }
      }
      // With ONLY_IF_CHANGED set, the save happens only when hasChanged is true; without it, a
      // save is always requested.
      boolean onlyIfChanged = intent.getBooleanExtra("com.garlevel.qatami.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasChanged()) {
        saveCache(audioCacheFilename);
      }
    } else if (action.equals("com.garlevel.qatami.AudioCache.action.LOAD_CACHE")) {
      String audioCacheFilename = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
      if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          audioCacheFilename = currentFile;
        }
      }
      startLoader(audioCacheFilename);
    } else if (action.equals("com.garlevel.qatami.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.garlevel.qatami.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.garlevel.qatami.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.garlevel.qatami.extra.AUTOPLAY", false);
      // The play intent is passed through the downloader and sent by a receiver when the download
      // completes.
      PendingIntent intentAutoPlay = intent.getParcelableExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT");
      enqueueDownload(fromUri, overwrite, autoplay, intentAutoPlay);
    } else if (action.equals("com.garlevel.qatami.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.garlevel.qatami.extra.FROM_URI");
      deleteCached(fromUri);
    }
    return START_NOT_STICKY;
  }

  private void saveCache(String audioCacheFilename) {
    startSaver(audioCacheFilename, cacheMap);
  }

  /**
   * Starts a merge load of another cache file; the name must not be null. Files already recorded
   * as not found and the current file are skipped.
   */
  public final void loadCache(String audioCacheFilename) {
    if (audioCacheFilename.length() > 0) {
      boolean allowLoad = true;
      if (audioCacheFilename.length() > 0) {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
          String key = "notfound_" + audioCacheFilename;
          allowLoad = !preferences.getBoolean(key, false);
        }
      }
      if (allowLoad) {
        if (audioCacheFilename.equals(currentFile)) {
          // do nothing
        } else {
          Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class)
                  .putExtra("com.garlevel.qatami.extra.FILENAME", audioCacheFilename)
                  .putExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", true);
          startService(loaderIntent);
        }
      }
    }
  }

  /**
   * Before switching, the current map is registered and saved under the old name. Example: from ""
   * selecting "a" keeps the current map as "a"; then selecting "b" saves it as "a" and starts "b"
   * with an empty map and a load.
   */
  public final void selectCache(String audioCacheFilename) {
    if (audioCacheFilename.length() > 0) {
      if (cacheMap != null) {
        if (audioCacheFilename.equals(currentFile)) {
          // do nothing
          return;
        } else {
          if (currentFile == null || currentFile.length() <= 0) {
            setCurrentFile(audioCacheFilename, true);
            return;
          }
        }

        putCacheMap(currentFile, cacheMap);
        saveCache(currentFile);
      }

      // Also reached with no current map, which skips the save of the old file.
      setCurrentFile(audioCacheFilename, false);
    }
  }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or a
   * download was started; returns false for an empty URI, no map, or caching turned off.
   */
  public final boolean enqueueDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent intentAutoPlay) {
    if (isPending(fromUri)) {
      return true;
    }
    // Clears the content text on the shared builder so the notification shown at startForeground
    // carries no earlier file name.
    Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // A cached entry whose file has vanished falls through and is downloaded again.
      if (!overwrite && cacheMap.isCached(fromUri)) {
        String toPath = cacheMap.getFilePath(fromUri);
        File file = new File(toPath);
        if (file.exists()) {
          cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, toPath);
          return true;
        }
      }
      if (CachePreferences.isCacheEnabled()) {
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The cache folder is created if absent so the downloader can write the target path.
        File cacheFolderFile = new File(cacheMap.getCacheFolder());
        cacheFolderFile.mkdirs();
        String toPath = cacheMap.makeFilePath(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class)
                .putExtra("com.garlevel.qatami.extra.FROM_URI", fromUri)
                .putExtra("com.garlevel.qatami.extra.TO_PATH", cacheMap.getFilePath(fromUri))
                .putExtra("com.garlevel.qatami.extra.ACCEPT_HEADER", "audio/*");
        // Stamping currentFile lets the downloader receiver tell whether the finished download
        // belongs to the file current at that time.
        downloaderIntent
                .putExtra("com.garlevel.qatami.extra.AUTOPLAY", autoplay)
                .putExtra("com.garlevel.qatami.extra.AUDIO_CACHE_FILENAME", currentFile)
                .putExtra("com.garlevel.qatami.extra.TIMESTAMP", System.currentTimeMillis());
        if (intentAutoPlay != null) {
          downloaderIntent
                  .putExtra("com.garlevel.qatami.extra.AUTOPLAY_INTENT", intentAutoPlay);
        }
        // The overwrite argument only bypasses the cache check above; the downloader is sent
        // false.
        downloaderIntent
                .putExtra("com.garlevel.qatami.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.garlevel.qatami.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The count rises and the service enters the foreground before the downloader starts; each
        // finish, cancel or error handler that counts this URI off lowers the count again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloaderIntent);
        addPending(fromUri);
        return true;
      }
    }
    return false;
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.garlevel.qatami.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.garlevel.qatami.extra.FROM_URI", fromUri);
    intent.putExtra("com.garlevel.qatami.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same as enqueueDownload with no overwrite and no autoplay.
   */
  public final boolean download(String fromUri) {
    return enqueueDownload(fromUri, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED download
   * broadcast handled above.
   */
  public final void cancelDownload(String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      return;
    }
    CacheItem.CacheState state = cacheMap.getStatus(fromUri);
    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
      Intent cancelIntent = new Intent("com.garlevel.qatami.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      cancelIntent.putExtra("com.garlevel.qatami.extra.FROM_URI", fromUri);
      cancelIntent.putExtra("com.garlevel.qatami.extra.TIMESTAMP", System.currentTimeMillis());
      cancelIntent.putExtra("com.garlevel.qatami.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(cancelIntent);
    }
  }

  public final boolean isCached(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isCached(fromUri);
    }
    return false;
  }

  /**
   * Returns true for a cached entry and false for an empty URI, no map, caching turned off, or an
   * entry that is not cached. An existing file is deleted in the background and reported by
   * broadcast.
   */
  public final boolean deleteCached(final String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      return false;
    }
    if (!CachePreferences.isCacheEnabled()) {
      return false;
    }
    if (cacheMap.isCached(fromUri)) {
      final String path = cacheMap.getFilePath(fromUri);
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          // The map is captured so the callback updates the map that owned the entry, even if
          // another file became current before the delete finished.
          final AudioCacheMap map = cacheMap;
          new FileDeleteTask(new FileDeleteTask.ResultListener() {
            @Override
            public final void onResult(boolean result) {
              if (result) {
                map.setDownloaded(fromUri, false);
                map.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastDeleted(fromUri, path);
              } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
          return true;
        }
        // When the file is already gone the entry is reset at once, with no DELETED broadcast.
        cacheMap.setDownloaded(fromUri, false);
        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
      }
      return true;
    }
    return false;
  }

  public final boolean isTracked(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isTracked(fromUri);
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() instead of null once the map is gone.
   */
  public final CacheItem getItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getItem(fromUri);
    }
    return CacheItem.empty();
  }

  /**
   * Returns "" once the map is gone.
   */
  public final String getFilePath(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(fromUri);
    }
    return "";
  }
}
