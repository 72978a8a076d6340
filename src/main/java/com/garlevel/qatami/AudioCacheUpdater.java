package com.garlevel.qatami;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered for that file if there is one, else the file's contents, is updated and written back.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.garlevel.qatami.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra("com.garlevel.qatami.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garlevel.qatami.extra.KEY");
        String path = intent.getStringExtra("com.garlevel.qatami.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                map = AudioCacheSaver.read(this, name);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, name, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The request's extras go back, so the autoplay flag and intent reach the service.
        AudioCacheSaver.broadcast(this, new Intent("com.garlevel.qatami.AudioCacheUpdater.broadcast." + result)
                .putExtras(intent));
    }
}
