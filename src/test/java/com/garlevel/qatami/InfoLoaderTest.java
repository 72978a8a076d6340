package com.garlevel.qatami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoLoaderTest {

    private final AtomicReference<String[]> tags = new AtomicReference<>();
    private final TrackInfoTask.Listener listener = (title, album, artist, year) -> tags.set(new String[] { title, album, artist, year });

    private String[] run(final TrackInfoTask<?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return tags.get();
    }

    private static void addTags(final DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qatami");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void fileLoaderReadsTheFilesTags() throws Exception {
        addTags(DataSource.toDataSource("http://localhost:8765/episode.ogg"));
        final FileInfoLoader loader = new FileInfoLoader(listener);
        loader.execute("http://localhost:8765/episode.ogg");
        assertArrayEquals(new String[] { "Tone", "Tests", "Qatami", "2024" }, run(loader));
    }

    @Test
    public void assetLoaderReadsTheAssetsTagsAndClosesIt() throws Exception {
        // What AssetManager.openFd gives for an uncompressed asset: a slice of a file.
        final File file = File.createTempFile("assets", ".ap_");
        Files.write(file.toPath(), new byte[256]);
        final AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 64, 128);
        addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        final AssetInfoLoader loader = new AssetInfoLoader(listener);
        loader.execute(fd);
        assertArrayEquals(new String[] { "Tone", "Tests", "Qatami", "2024" }, run(loader));
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void aMissingSourceGivesNullsAndACancelledTaskNothing() throws Exception {
        final String missing = "/no/such/track.ogg";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        final FileInfoLoader loader = new FileInfoLoader(listener);
        loader.execute(missing);
        assertArrayEquals(new String[4], run(loader));

        tags.set(null);
        addTags(DataSource.toDataSource("/sdcard/tone.ogg"));
        // The background part runs at once; its result is then held back by the cancel.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final FileInfoLoader cancelled = new FileInfoLoader(listener);
        cancelled.execute("/sdcard/tone.ogg");
        cancelled.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tags.get());
    }
}
