package com.garlevel.qatami;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by audio URI. Used from worker threads too, so every
 * access to the entries is synchronized. Status changes are reported to statusListener.
 * <p>
 * File format: UTF-8 text, one entry per line, five tab-separated fields:
 * key, file path, state name, downloaded (1 or 0), playback position.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** True when the key has an entry whose file is marked downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /** Keeps the playback position of the item. */
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).filePath = path;
    }

    /**
     * The stored path of the key's file, "" when none. A key that is itself an absolute path and
     * has no entry is returned as it is.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        return key != null && key.startsWith(File.separator) ? key : "";
    }

    /** A copy of the key's entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The app's own folder on shared storage. */
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.garlevel.qatami/cache/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the key: a part unique to the key, then the URI's last
     * segment so that the name stays readable.
     */
    public String makeFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
        return new File(getCacheFolder(), id + "_" + name).getAbsolutePath();
    }

    /** Copies the entries of other into this map; other's entries win. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            writer.write(e.getKey() + "\t" + item.filePath + "\t" + item.state.name() + "\t"
                    + (item.downloaded ? "1" : "0") + "\t" + item.progress + "\n");
        }
        writer.flush();
    }

    /**
     * Reads a map written by writeTo. A download that was running when the file was written is
     * read back as queued, since it no longer runs.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Bad cache entry: " + line);
            }
            CacheItem item = map.entry(fields[0]);
            item.filePath = fields[1];
            try {
                item.state = CacheItem.CacheState.valueOf(fields[2]);
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.downloaded = "1".equals(fields[3]);
            item.progress = Integer.parseInt(fields[4]);
        }
        return map;
    }
}
