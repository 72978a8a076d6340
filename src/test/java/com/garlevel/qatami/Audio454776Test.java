/*
 * Robolectric tests of the Audio454776 screen, whose playlist manager fetches an XML podcast feed
 * over HTTP and expands it into episode rows. setUp starts RadioStandIn once on a temporary
 * directory and writes feed.xml there with its URLs moved to the chosen port. It copies both
 * episode files beside the feed and maps the manager's class name to Manager in alsoRun, so
 * runServices builds Manager whenever the screen starts the manager. Each test opens the screen
 * through the start page and runs services until the list is shown and saved, then checks
 * reloading, refreshing, a non-feed page or playback. tearDown clears the manager's static current
 * playlist.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * The Audio454776 screen: its podcast feed (stubs/radio, served by the radio stand-in on a free
 * port) expands into the episodes, which are saved, loaded again, refreshed and played.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio454776Test extends AudioScreens {

    private static final String SAVED = "Audio454776_playlist.json";
    /**
     * Static, so the server started by the first setUp serves every later test in the JVM; it is
     * zero until then.
     */
    private static int port;
    /**
     * The directory the server serves from; it outlives each test, so setUp rewrites its contents
     * every time.
     */
    private static File served;

    /** The screen's manager, with the arrays' localhost:8765 moved to the stand-in's test port. */
    public static class Manager extends Audio454776_PlaylistManager {
        /**
         * Every string array passes through the rewrite, since the function never returns null.
         * For example, an entry with localhost:8765 becomes localhost:41234 when the port is
         * 41234; the edits go into a copy of the array.
         */
        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            return withArrays(base, id -> {
                final String[] values = base.getStringArray(id).clone();
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace("localhost:8765", "localhost:" + port);
                }
                return values;
            });
        }
    }

    @Before
    public void setUp() throws Exception {
        if (port == 0) {
            served = Files.createTempDirectory("radio").toFile();
            port = RadioStandIn.start(served);
        }
        // The feed is written anew for each test because some tests delete or overwrite it.
        serve();
        // REPLACE_EXISTING is needed because the files from an earlier test are still in the
        // directory.
        for (String episode : new String[] {"episode1.wav", "episode2.wav"}) {
            Files.copy(new File("stubs/radio", episode).toPath(), new File(served, episode).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // When the screen starts a service of the manager's class, runServices builds this Manager
        // instead, so the feed URL reaches the test port.
        alsoRun.put(Audio454776_PlaylistManager.class.getName(), Manager.class);
    }

    @After
    public void tearDown() {
        // The current playlist is static on the manager; clearing it keeps one test's episodes
        // from reaching the next.
        Audio454776_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Serves the shipped feed with its URLs on the test port, and each pair of texts replaced. */
    private static void serve(String... replace) throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/radio/feed.xml").toPath()), StandardCharsets.UTF_8)
                .replace("localhost:8765", "localhost:" + port);
        // Texts come in pairs, each first one replaced by the second: serve("Episode 2", "Episode
        // Two") renames the second episode. An odd count fails with ArrayIndexOutOfBoundsException
        // on the last text.
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(new File(served, "feed.xml").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the services the screen starts, as the system would, until the condition holds. */
    private void runServicesUntil(BooleanSupplier done) throws InterruptedException {
        waitUntil(() -> {
            runServices();
            return done.getAsBoolean();
        });
    }

    private Audio454776 openFromStartPage() throws InterruptedException {
        final Audio454776 activity = open(Audio454776.class).get();
        // The adapter check comes first because saved reads its item count.
        runServicesUntil(() -> adapter(activity) != null && saved(activity));
        return activity;
    }

    /** The list is shown and saved (the manager saves after expanding; the screen after loading). */
    private static boolean saved(final Audio454776 activity) {
        return adapter(activity).getItemCount() > 0 && Audio454776_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED;
    }

    /** Picks Refresh in the toolbar; its item shows the spinner while the feed is expanded. */
    private static MenuItem refresh(final Audio454776 activity) {
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        return refresh;
    }

    @Test
    public void expandsTheFeedSavesItAndLoadsTheSavedListNextTime() throws Exception {
        final Audio454776 first = openFromStartPage();
        assertEquals(2, adapter(first).getItemCount());
        assertEquals("Episode 1", adapter(first).getItem(0).title);
        assertEquals("http://localhost:" + port + "/episode2.wav", adapter(first).getItem(1).uri);
        assertTrue(new File(app.getFilesDir(), SAVED).exists());

        // Without the feed, only the saved file can give the episodes.
        assertTrue(new File(served, "feed.xml").delete());
        final Audio454776 second = openFromStartPage();
        assertEquals(2, adapter(second).getItemCount());
        assertEquals("Episode 2", adapter(second).getItem(1).title);
    }

    @Test
    public void refreshExpandsTheFeedAgainBehindTheSpinner() throws Exception {
        final Audio454776 activity = openFromStartPage();
        // The feed changes before Refresh is picked, so the new title can only come from a fresh
        // fetch.
        serve("Episode 2", "Episode Two");
        final MenuItem refresh = refresh(activity);
        // The spinner is up at once, before any service has run.
        assertTrue(refresh.isActionViewExpanded());
        runServicesUntil(() -> "Episode Two".equals(adapter(activity).getItem(1).title) && saved(activity));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aPageThatIsNotAFeedKeepsTheEpisodes() throws Exception {
        final Audio454776 activity = openFromStartPage();
        // Kept to show that the failed refresh leaves the saved file byte for byte as it was.
        final String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), SAVED).toPath()), StandardCharsets.UTF_8);
        Files.write(new File(served, "feed.xml").toPath(), "<html><body><p>Sign in to continue</p></body></html>".getBytes(StandardCharsets.UTF_8));
        final MenuItem refresh = refresh(activity);
        // The spinner collapsing marks the end of the expansion attempt, whatever its result.
        runServicesUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio454776_PlaylistManager.getStatus(activity));
        assertEquals(2, adapter(activity).getItemCount());
        assertEquals(saved, new String(Files.readAllBytes(new File(app.getFilesDir(), SAVED).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aTappedEpisodePlaysThroughThePlaybackService() throws Exception {
        final Audio454776 activity = openFromStartPage();
        // Row 1 is the second episode; tapRow lays the list out first so the row has a view to
        // click.
        tapRow(activity, 1);
        runServicesUntil(service::isPlaying);
        assertEquals("Episode 2", service.getCurrentItem().title);
    }
}
