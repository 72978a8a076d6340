package com.garlevel.qatami;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into a new map and registers it with
 * AudioCacheService under the file's name before reporting LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String name = intent.getStringExtra("com.garlevel.qatami.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", false);
        String result;
        File file = name == null || name.isEmpty() ? null : getFileStreamPath(name);
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheService.putCacheMap(name, AudioCacheMap.readFrom(in));
                result = "LOADED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garlevel.qatami.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.garlevel.qatami.extra.FILENAME", name)
                .putExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
