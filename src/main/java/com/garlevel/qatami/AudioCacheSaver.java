/*
 * Saves the cache map registered with AudioCacheService under a file name into the app's private
 * file of that name, then broadcasts SAVED, CANCELLED or ERROR locally. The static helpers write,
 * read and broadcast are shared with the loader and updater services. startForeground gives each
 * service that calls it the notification a foreground service must show, and onCreate calls it
 * before any intent is handled.
 */
package com.garlevel.qatami;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files folder. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the foreground notification that a service started as foreground must show. */
    static void startForeground(Service service) {
        // Ongoing, so the user cannot swipe the notification away while the file work runs.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    static void write(Context context, String name, AudioCacheMap map) throws IOException {
        // FileOutputStream replaces an existing file from its start; try-with-resources closes the
        // stream even when writeTo throws.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
            map.writeTo(out);
        }
    }

    /** The map in the named file, or null when there is no such file. */
    static AudioCacheMap read(Context context, String name) throws IOException {
        // A null or empty name counts as a missing file, so the caller gets null rather than an
        // exception.
        File file = name == null || name.isEmpty() ? null : context.getFileStreamPath(name);
        if (file == null || !file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    static void broadcast(Context context, Intent intent) {
        // Every intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result = "SAVED";
        // No map registered under the name means there is nothing to save; the file is left
        // untouched and CANCELLED is reported.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, name, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast(this, new Intent("com.garlevel.qatami.AudioCacheSaver.broadcast." + result)
                .putExtra("com.garlevel.qatami.extra.FILENAME", name));
    }
}
