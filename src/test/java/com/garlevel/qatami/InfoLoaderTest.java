/*
 * Checks that FileInfoLoader, run as a task with a listener, reads a source's title, album, artist
 * and year through the shadowed MediaMetadataRetriever and hands them to the listener, with all
 * four null when the source cannot be opened. run waits for the background work to finish, then
 * idles the main looper so the listener call posted there has run before the tags are read.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoLoaderTest {

    /**
     * Last tags the listener got, in the order title, album, artist, year; null until it runs.
     */
    private final AtomicReference<String[]> tags = new AtomicReference<>();
    private final TrackInfoTask.Listener listener = (title, album, artist, year) -> tags.set(new String[] { title, album, artist, year });

    private String[] run(final TrackInfoTask<?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return tags.get();
    }

    @Test
    public void fileLoaderReadsTheFilesTags() throws Exception {
        final DataSource source = DataSource.toDataSource("http://localhost:8765/episode.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qatami");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        final FileInfoLoader loader = new FileInfoLoader(listener);
        loader.execute("http://localhost:8765/episode.ogg");
        assertArrayEquals(new String[] { "Tone", "Tests", "Qatami", "2024" }, run(loader));
    }

    @Test
    public void aMissingSourceGivesNulls() throws Exception {
        final String missing = "/no/such/track.ogg";
        // Setting this source throws, and the listener is still expected to be called, with four
        // nulls.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        final FileInfoLoader loader = new FileInfoLoader(listener);
        loader.execute(missing);
        assertArrayEquals(new String[4], run(loader));
    }
}
