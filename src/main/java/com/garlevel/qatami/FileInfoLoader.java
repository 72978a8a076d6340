package com.garlevel.qatami;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a file or a web file, given its uri or path. */
public class FileInfoLoader extends TrackInfoTask<String> {

    private final Listener listener;

    public FileInfoLoader(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Takes a path, a file:// uri or a web address.
            retriever.setDataSource(uris[0]);
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        report(listener, result);
    }
}
