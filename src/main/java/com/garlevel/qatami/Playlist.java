package com.garlevel.qatami;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with a cursor (the current index) that moves in list order or,
 * when shuffleMode is SHUFFLE, in a shuffled order that starts with the track current at the time
 * of shuffling. A screen and the AudioService may hold the same object, so both see one cursor.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: a next asked for by the user; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String TAG = "Playlist";

    private static final Random RANDOM = new Random();

    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The assets folder that asset entries are relative to. */
    String folder;
    /** Names the list: the owning screen's class name, else its path. */
    String id;
    /** The list's path under the assets, such as "Audio451028/playlist_1". */
    String title;
    PlaylistSource source;
    String author;
    String description;
    String language;
    String name;
    String category;
    String info;
    String image;
    int defaultAlbumArtOrLogoResId;
    int defaultMuteTrackResId;
    int defaultBackgroundResId;
    int muteTrackIndex;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Item indexes in shuffled order; made by shuffle(). */
    private int[] order;

    Playlist(final List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
    }

    /** Only reports whether debug logging is on; it changes nothing. */
    static boolean isLoggingEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Whether a screen's arrays hold a podcast entry, which only the manager can expand (it reads
     * the feed off the main thread).
     */
    static boolean isExpandable(final Context context, final int trackTypesRes, final int trackFilesRes) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesRes);
        final String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same logical list: both carry the same id. */
    public boolean isSameAs(final Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** That very list. */
    public boolean matches(final Object other) {
        return equals(other);
    }

    /** Both lists move through their tracks in the same order. */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return shuffleMode == other.shuffleMode
                && (shuffleMode != ShuffleMode.SHUFFLE || Arrays.equals(order, other.order));
    }

    /** Makes a new random order whose first track is the current one. */
    public void shuffle() {
        final List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        final int[] newOrder = new int[items.size()];
        int k = 0;
        if (isValidIndex(currentIndex)) {
            newOrder[k++] = currentIndex;
        }
        for (final int index : rest) {
            newOrder[k++] = index;
        }
        order = newOrder;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(final int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The uri that keys the item in the download cache, or null outside the list. */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves back one track in the current order. From the first track it goes to the last only
     * under ALL_TRACKS, else it stays. Returns whether there is a track to play.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int[] sequence = sequence();
        final int position = positionOf(sequence, currentIndex);
        if (position > 0) {
            currentIndex = sequence[position - 1];
        } else if (position == -1) {
            currentIndex = sequence[0];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[sequence.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves on one track in the current order. A completed track stays current under ONE_TRACK;
     * after the last track the list starts again only under ALL_TRACKS, else the cursor stays and
     * false is returned.
     */
    public boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final int[] sequence = sequence();
        final int position = positionOf(sequence, currentIndex);
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence[0];
        } else {
            return false;
        }
        return true;
    }

    private int[] sequence() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        final int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(final int[] sequence, final int index) {
        for (int position = 0; position < sequence.length; position++) {
            if (sequence[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Makes a Playlist: from a screen's four arrays (loadFromResources), or, in a manager, from
     * the same arrays with each podcast entry expanded into the episodes of its RSS feed
     * (addTracks, on a worker thread, cancellable from another thread).
     */
    public static class PlaylistBuilder {
        /** The list's path under the assets; its folder is where asset entries live. */
        String path;
        String ownerClassName;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String author;
        String description;
        String language;
        String name;
        String category;
        String info;
        String image;
        int defaultAlbumArtOrLogoResId;
        int defaultMuteTrackResId;
        int defaultBackgroundResId;
        int muteTrackIndex;

        private String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean building;
        private boolean failed;

        /** A list owned by the given screen. */
        public PlaylistBuilder(final Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** A list that keeps the id and title (its path) of the list it replaces. */
        public PlaylistBuilder(final String id, final String path) {
            this.id = id;
            this.path = path;
        }

        /** Adds one item per entry of the four parallel arrays, as they are. */
        public PlaylistBuilder loadFromResources(final Context context, final int filesRes, final int titlesRes,
                final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds one item per entry, except that a podcast entry adds one item per episode
         * enclosure of the feed it names. A feed that cannot be read or parsed makes build()
         * return null. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        try {
                            addEpisodes(files[i]);
                        } catch (final IOException | XmlPullParserException e) {
                            if (!cancelled) {
                                Log.w(TAG, "feed " + files[i] + ": " + e);
                                failed = true;
                                return this;
                            }
                        }
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void addEpisodes(final String feedUrl) throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                final InputStream in = connection.getInputStream();
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                final List<String> enclosures = new ArrayList<String>();
                boolean inItem = false;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if (parser.getDepth() == 1 && !"rss".equals(tag)) {
                            throw new XmlPullParserException("not an RSS feed: <" + tag + ">");
                        }
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = null;
                            itemDescription = null;
                            enclosures.clear();
                        } else if (inItem && "title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            final String url = parser.getAttributeValue(null, "url");
                            if (url != null && url.length() > 0) {
                                enclosures.add(url);
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        for (final String url : enclosures) {
                            items.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.TrackType.AUDIO));
                        }
                    }
                    event = parser.next();
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String entry(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /** The list, or null when it was cancelled or a feed failed. */
        public Playlist build() {
            building = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                final Playlist playlist = new Playlist(items);
                playlist.id = id != null ? id : ownerClassName != null ? ownerClassName : path;
                playlist.title = path;
                if (path != null) {
                    final int slash = path.lastIndexOf('/');
                    playlist.folder = slash >= 0 ? path.substring(0, slash) : "";
                }
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.author = author;
                playlist.description = description;
                playlist.language = language;
                playlist.name = name;
                playlist.category = category;
                playlist.info = info;
                playlist.image = image;
                playlist.defaultAlbumArtOrLogoResId = defaultAlbumArtOrLogoResId;
                playlist.defaultMuteTrackResId = defaultMuteTrackResId;
                playlist.defaultBackgroundResId = defaultBackgroundResId;
                playlist.muteTrackIndex = muteTrackIndex;
                return playlist;
            } finally {
                building = false;
            }
        }

        /** Reading feeds in addTracks. */
        public boolean isRunning() {
            return running;
        }

        /** Making the Playlist in build. */
        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Safe from any thread, also when nothing runs. */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a Playlist as JSON to a file in the app's files folder, and reads it back, with the
     * file's last-modified time. A load stops once cancelMode is CANCEL.
     */
    public static class PlaylistLoader {
        public enum CancelMode { CANCEL }

        volatile CancelMode cancelMode;
        /** The loaded file's modification time, in ms. */
        long lastModified;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves hasFailed() true.
         */
        public void load(final Context context, final String fileName) throws IOException {
            loading = true;
            try {
                final File file = new File(context.getFilesDir(), fileName);
                final StringBuilder text = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    lastModified = file.lastModified();
                    final char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                try {
                    playlist = fromJson(new JSONObject(text.toString()));
                } catch (final JSONException | IllegalArgumentException e) {
                    Log.w(TAG, fileName + ": " + e);
                    failed = true;
                }
            } finally {
                loading = false;
            }
        }

        private Playlist fromJson(final JSONObject json) throws JSONException {
            final JSONArray tracks = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                final AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                        AudioItem.TrackType.fromName(track.getString("type")));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            final Playlist loaded = new Playlist(items);
            loaded.id = text(json, "id");
            loaded.title = text(json, "title");
            loaded.folder = text(json, "folder");
            loaded.author = text(json, "author");
            loaded.description = text(json, "description");
            loaded.language = text(json, "language");
            loaded.name = text(json, "name");
            loaded.category = text(json, "category");
            loaded.info = text(json, "info");
            loaded.image = text(json, "image");
            if (json.has("source")) {
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
            }
            loaded.defaultAlbumArtOrLogoResId = json.optInt("defaultAlbumArtOrLogoResId");
            loaded.defaultMuteTrackResId = json.optInt("defaultMuteTrackResId");
            loaded.defaultBackgroundResId = json.optInt("defaultBackgroundResId");
            loaded.muteTrackIndex = json.optInt("muteTrackIndex");
            return loaded;
        }

        private static String text(final JSONObject json, final String key) {
            return json.isNull(key) ? null : json.optString(key);
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(final Context context, final String fileName) throws IOException {
            saving = true;
            try {
                final String text;
                try {
                    text = toJson(playlist).toString();
                } catch (final JSONException e) {
                    throw new IOException(e);
                }
                final Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
            } finally {
                saving = false;
            }
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("folder", playlist.folder)
                    .put("author", playlist.author)
                    .put("description", playlist.description)
                    .put("language", playlist.language)
                    .put("name", playlist.name)
                    .put("category", playlist.category)
                    .put("info", playlist.info)
                    .put("image", playlist.image)
                    .put("source", playlist.source == null ? null : playlist.source.name())
                    .put("defaultAlbumArtOrLogoResId", playlist.defaultAlbumArtOrLogoResId)
                    .put("defaultMuteTrackResId", playlist.defaultMuteTrackResId)
                    .put("defaultBackgroundResId", playlist.defaultBackgroundResId)
                    .put("muteTrackIndex", playlist.muteTrackIndex)
                    .put("items", tracks);
        }

        /** The loaded list. */
        public Playlist build(final Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
