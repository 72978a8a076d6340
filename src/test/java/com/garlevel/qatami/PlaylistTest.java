/*
 * Tests Playlist under Robolectric with three checks: shuffling and walking a five-track list in
 * both directions, building a list from arrays supplied through a wrapped Resources, and getting
 * null from the loader and builder after a failure or a cancel. No test shares state with another;
 * each builds its own lists, context or files. The file test writes broken.json and good.json into
 * the application's private files folder.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The rules the playlist jobs rest on: shuffle order, resource arrays, broken or cancelled files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each of the count tracks uses one name, t0.ogg, t1.ogg and so on, in all three string
     * arrays, and has the type audio.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "audio";
        }
        return new Playlist.PlaylistBuilder("id", "Screen/list").addTracks(files, files, files, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndVisitsEachOnce() {
        Playlist list = tracks(5);
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 2 keeps track 2 current, so the four MANUAL steps must reach the
        // other four tracks and give five distinct indexes; a COMPLETED step past the last one
        // returns false.
        list.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(list.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
            seen.add(list.getCurrentIndex());
        }
        assertEquals(5, seen.size());
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        // Four steps back retrace the shuffled order to its start at index 2, and there is nothing
        // before that.
        for (int i = 0; i < 4; i++) {
            assertTrue(list.previous());
        }
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.previous());
        assertFalse(list.hasSameOrder(tracks(5)));
        assertTrue(list.hasSameOrder(list));
    }

    @Test
    public void resourceArraysMakeAListAndTellPodcastsApart() {
        final Resources base = RuntimeEnvironment.getApplication().getResources();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                // Ids 1 to 4 give the four arrays passed to loadFromResources below; any other id,
                // such as 5, gives audio and podcast, so isExpandable is asked about one pair
                // whose second type is stream and one whose second type is podcast.
                return AudioScreens.withArrays(base, id -> {
                    switch (id) {
                        case 1: return new String[] {"a.ogg", "http://localhost/live"};
                        case 2: return new String[] {"A", "Live"};
                        case 3: return new String[] {"first", "radio"};
                        case 4: return new String[] {"audio", "stream"};
                        default: return new String[] {"audio", "podcast"};
                    }
                });
            }
        };
        assertFalse(Playlist.isExpandable(context, 4, 1));
        assertTrue(Playlist.isExpandable(context, 5, 1));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The folder expected below is the part of this path before the slash, and the expected id
        // is the wrapper's class name, which is never set on the builder.
        builder.path = "Audio451028/playlist_1";
        Playlist list = builder.loadFromResources(context, 1, 2, 3, 4).build();
        assertEquals(2, list.size());
        assertTrue(list.getItem(1).type.isLiveStream());
        assertEquals("Audio451028", list.folder);
        assertEquals(context.getClass().getName(), list.id);
        // The list has two entries, so index 2 is past the end and gives null instead of throwing.
        assertNull(list.getItem(2));
    }

    @Test
    public void aBrokenOrCancelledFileGivesNoList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());

        new Playlist.PlaylistLoader(tracks(2)).save(context, "good.json");
        loader = new Playlist.PlaylistLoader();
        // With CancelMode.CANCEL, even a valid two-track file ends cancelled, and build then
        // returns null.
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        loader.load(context, "good.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.build(context));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Screen/list");
        // A cancelled builder returns null from build after addTracks, here called with only the
        // file array and nulls for the rest.
        builder.cancel();
        assertNull(builder.addTracks(new String[] {"a.ogg"}, null, null, null).build());
    }
}
