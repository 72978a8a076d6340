/*
 * Loads a saved cache file on the IntentService worker thread and announces the outcome as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The map is registered with
 * AudioCacheService before that broadcast goes out, so a receiver of LOADED can fetch it by the
 * file name.
 */
package com.garlevel.qatami;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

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
        // The merge flag is not acted on here; it is only echoed in the broadcast for the
        // receiver.
        boolean mergeAndDelete = intent.getBooleanExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap map = AudioCacheSaver.read(this, name);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCacheMap(name, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, new Intent("com.garlevel.qatami.AudioCacheLoader.broadcast." + result)
                .putExtra("com.garlevel.qatami.extra.FILENAME", name)
                .putExtra("com.garlevel.qatami.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
