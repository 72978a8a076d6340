package com.garlevel.qatami;

import android.os.Environment;

/**
 * Whether the audio cache may be used. Caching is part of this build; the files live on shared
 * storage, so the cache is usable while that storage is mounted.
 */
public class CachePreferences {

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued items are fetched whenever the cache is usable. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
