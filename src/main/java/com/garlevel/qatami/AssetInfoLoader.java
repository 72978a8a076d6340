/*
 * Reads the metadata tags of one asset on a background thread and hands the outcome to a listener.
 * doInBackground gives the descriptor's byte range to a MediaMetadataRetriever and returns what
 * readTags builds, or null when reading throws; onPostExecute passes that result to report.
 */
package com.garlevel.qatami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset opened with AssetManager.openFd; closes the descriptor. */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    private final Listener listener;

    public AssetInfoLoader(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used.
        final AssetFileDescriptor fd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's own slice, since an openFd descriptor
            // points into the package file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
            try {
                fd.close();
            }
            catch (Exception ignored) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        report(listener, result);
    }
}
