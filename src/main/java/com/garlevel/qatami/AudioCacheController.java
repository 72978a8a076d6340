package com.garlevel.qatami;

/**
 * What the cache service offers for changing cache entries, keyed by audio URI.
 */
public interface AudioCacheController {

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState state);

    void setDownloaded(String key, boolean downloaded);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
