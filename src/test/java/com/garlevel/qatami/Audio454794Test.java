/*
 * Robolectric tests of the Audio454794 screen, whose playlist holds a remote WAV URL and a WAV
 * asset packed in the app. Each test opens the screen through the start page as AudioScreens.open
 * does, with the base class's real AudioService bound. Rows are then driven through the
 * RecyclerView: a tap plays, and a long press opens an AlertDialog row menu whose entries are
 * picked by title. The track-info test gives ShadowMediaMetadataRetriever tags keyed by the
 * asset's offset, so the dialog the screen fills can be checked.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The Audio454794 screen (a remote file and an asset track), opened from the start page, with the real playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio454794Test extends AudioScreens {

    /**
     * Nothing here answers this URL: playback runs on ShadowMediaPlayer, which the base class
     * gives a 10000 ms duration for every source.
     */
    private static final String REMOTE = "http://localhost:8765/remote.wav";

    private Audio454794 openFromStartPage() {
        return open(Audio454794.class).get();
    }

    private static RecyclerView recycler(final Audio454794 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks the row-menu entry with that title, as a user would. */
    private void pickFromRowMenu(final Audio454794 activity, final int row, final int title) {
        // getChildAt counts laid-out child views, which match adapter positions while the list is
        // at its top.
        recycler(activity).getChildAt(row).performLongClick();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are the menu's MenuItems, matched on their shown title rather than on their
            // position.
            if (activity.getString(title).equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                // Idling the main looper lets any work the pick posted finish before the caller
                // asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry has the title, which fails the test with the title that was
        // looked for.
        throw new AssertionError("no row-menu entry " + activity.getString(title));
    }

    @Test
    public void opensWithTheRemoteFileAndTheAssetTrack() {
        final Audio454794 activity = openFromStartPage();
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler(activity).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(REMOTE, adapter.getItem(0).uri);
        assertEquals("Local tone", adapter.getItem(1).title);
    }

    @Test
    public void aRowTapPlaysTheRemoteFileThroughTheService() {
        final Audio454794 activity = openFromStartPage();
        recycler(activity).getChildAt(0).performClick();
        // The tap only queues a start intent; runServices hands it to the bound service.
        runServices();
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals("Remote tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shareFromTheRowMenuSendsTheRemoteFilesLink() {
        final Audio454794 activity = openFromStartPage();
        pickFromRowMenu(activity, 0, R.string.audio_context_menu_share);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The remote row shares its title followed by its URI; the asset row below shares its
        // title only.
        assertEquals(activity.getString(R.string.listening_to, "Remote tone " + REMOTE), sent.getStringExtra(Intent.EXTRA_TEXT));

        pickFromRowMenu(activity, 1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, "Local tone"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheAssetTrackShowsItsTags() throws Exception {
        // Each openFd gives a new descriptor; the asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio454794/tone_550.wav")) {
            offset = fd.getStartOffset();
        }
        // The descriptor is null because the transform above keys on the offset alone.
        final DataSource asset = DataSource.toDataSource(null, offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Qatami");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        final Audio454794 activity = openFromStartPage();
        // From here on, AsyncTasks run on the calling thread, so the dialog's fields are filled
        // before the asserts read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        pickFromRowMenu(activity, 1, R.string.audio_context_menu_track_info);
        final android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Local tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Qatami", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }
}
