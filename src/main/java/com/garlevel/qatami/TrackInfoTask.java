package com.garlevel.qatami;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of a track's info. The screens keep any of them in one field and cancel it
 * with cancel(true); results arrive in onPostExecute, so none comes after a cancel.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Tags of a file or an asset; four nulls when they could not be read. */
    public interface Listener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year of the retriever's source. */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception ignored) {
            // Nothing is left to free.
        }
    }

    static void report(final Listener listener, final Object result) {
        final String[] tags = result instanceof String[] ? (String[]) result : new String[4];
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
