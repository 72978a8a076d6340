package com.garlevel.qatami;

/**
 * One entry of an audio cache map: where the file of an audio URI is kept, whether it is
 * downloaded, its state, and the saved playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    /** Absolute path of the cached file, "" when none. */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** Playback position kept with the item. */
    int progress;

    /** A new item with no file, not downloaded, state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
