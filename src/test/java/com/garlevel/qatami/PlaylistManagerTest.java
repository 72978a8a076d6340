/*
 * Runs each of four playlist manager services through LOAD, EXPAND, SAVE and CANCEL intents and
 * checks the broadcasts they send, the status they record and the playlist they hold in static
 * state. A local HttpServer serves a two-episode RSS feed for EXPAND, and a request with a query
 * string is held on slowRelease so a cancel can arrive in the middle of an expand. Each manager
 * runs as a subclass whose resources answer array ids from ARRAYS, and the Manager table gives the
 * tests one shape for the four managers' differently named static accessors. Broadcasts come from
 * worker threads, so await polls the recorder and takes them strictly in arrival order.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers' LOAD, EXPAND, SAVE and CANCEL, run through their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra name the managers read and write, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.garlevel.qatami.PlaylistManager.extra.";
    /**
     * File name each intent carries; the managers save to it and load from it in the app's files
     * directory.
     */
    private static final String FILE = "test_playlist.json";
    /** Resource ids the managers' EXPAND reads through AudioScreens.withArrays. */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;
    /**
     * Filled by expandIntentArrays and read by the subclasses' resources; it is static and shared,
     * so each expanding test writes all four entries before starting.
     */
    private static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /** One manager: its class (with the test arrays), prefix and static accessors. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        /**
         * Reads the status the manager recorded, given a context.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            this.prefix = prefix;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    /**
     * Started in place of the manager so that its EXPAND finds the array ids 1 to 4 in ARRAYS
     * instead of the app's resources; the next three subclasses do the same for the other
     * managers.
     */
    public static class Manager451028 extends Audio451028_PlaylistManager {
        @Override public Resources getResources() { return AudioScreens.withArrays(super.getResources(), ARRAYS::get); }
    }
    public static class Manager453500 extends Audio453500_PlaylistManager {
        @Override public Resources getResources() { return AudioScreens.withArrays(super.getResources(), ARRAYS::get); }
    }
    public static class Manager454776 extends Audio454776_PlaylistManager {
        @Override public Resources getResources() { return AudioScreens.withArrays(super.getResources(), ARRAYS::get); }
    }
    public static class Manager454794 extends Audio454794_PlaylistManager {
        @Override public Resources getResources() { return AudioScreens.withArrays(super.getResources(), ARRAYS::get); }
    }

    /**
     * Pairs each test subclass with the real manager's prefix and static status, get and set
     * accessors.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Manager451028.class, Audio451028_PlaylistManager.getPackagePrefix(), Audio451028_PlaylistManager::getStatus,
                Audio451028_PlaylistManager::getCurrentPlaylist, Audio451028_PlaylistManager::setCurrentPlaylist),
        new Manager(Manager453500.class, Audio453500_PlaylistManager.getPrefix(), Audio453500_PlaylistManager::getStatus,
                Audio453500_PlaylistManager::getPlaylist, Audio453500_PlaylistManager::setCurrentPlaylist),
        new Manager(Manager454776.class, Audio454776_PlaylistManager.getActionPrefix(), Audio454776_PlaylistManager::getStatus,
                Audio454776_PlaylistManager::getCurrentPlaylist, Audio454776_PlaylistManager::setCurrentPlaylist),
        new Manager(Manager454794.class, Audio454794_PlaylistManager.getPrefix(), Audio454794_PlaylistManager::readStatus,
                Audio454794_PlaylistManager::getCurrentPlaylist, Audio454794_PlaylistManager::setCurrentPlaylist),
    };

    private Application app;
    private HttpServer server;
    private String feedUrl;
    /**
     * Replaced for each manager in cancelStopsARunningExpand; volatile because the server's
     * handler thread reads them while the test thread swaps them.
     */
    private volatile CountDownLatch slowRequested = new CountDownLatch(1);
    private volatile CountDownLatch slowRelease = new CountDownLatch(1);
    private AudioScreens.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free loopback port, which is read back for feedUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://localhost/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"http://localhost/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // Only a request with a query, the ?slow feed URL, signals that it arrived and then
            // holds its response for up to 10 seconds until slowRelease opens.
            if (exchange.getRequestURI().getQuery() != null) {
                slowRequested.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The declared length is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        feedUrl = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
        List<String> actions = new ArrayList<>();
        // Listens for all five broadcast names of all four managers: 20 actions of the form prefix
        // + "broadcast." + name.
        for (Manager manager : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                actions.add(manager.prefix + "broadcast." + name);
            }
        }
        broadcasts = new AudioScreens.Broadcasts(app, actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        // Opens the latch first so a handler still holding a slow request does not wait out its 10
        // seconds.
        slowRelease.countDown();
        server.stop(0);
        broadcasts.close();
        for (Manager manager : MANAGERS) {
            // Managers keep their current playlist statically, so it is cleared to keep tests
            // independent.
            manager.setCurrent.accept(null);
        }
    }

    /**
     * The action is prefix + "action." + name, and every intent names FILE.
     */
    private Intent intent(Manager manager, String action) {
        return new Intent(manager.prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Creates a new service instance and delivers the intent with start id 1; the returned
     * controller lets a test send later commands to that same instance.
     */
    private ServiceController<? extends Service> start(Manager manager, Intent intent) {
        ServiceController<? extends Service> controller = Robolectric.buildService(manager.type, intent).create();
        controller.startCommand(0, 1);
        return controller;
    }

    /** Waits for the manager's next broadcast (its worker thread sends it) and returns it. */
    private Intent await(Manager manager, String name) throws InterruptedException {
        // Polls until a broadcast arrives, then takes the oldest, so broadcasts must be awaited in
        // the order the manager sends them.
        AudioScreens.waitUntil(() -> !broadcasts.received.isEmpty());
        Intent intent = broadcasts.received.remove(0);
        assertEquals(manager.prefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    /**
     * Two-track list whose second track is an http URI, with empty descriptions.
     */
    private static Playlist twoTracks(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Screen/playlist_1");
        return builder.addTracks(new String[] {"a.ogg", "http://localhost/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"audio", "audio"}).build();
    }

    /**
     * Empty playlist with only its owner id and path, the shape that EXPAND is given to fill.
     */
    private static Playlist shell(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Screen/playlist_1";
        builder.ownerClassName = id;
        return builder.build();
    }

    private void expandIntentArrays(String url) {
        ARRAYS.put(FILES, new String[] {url});
        ARRAYS.put(TITLES, new String[] {"Show"});
        ARRAYS.put(DESCRIPTIONS, new String[] {"A show"});
        ARRAYS.put(TYPES, new String[] {"podcast"});
    }

    /**
     * Names the ARRAYS ids for files, titles, descriptions and types, and asks for a save
     * afterwards, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(Manager manager) {
        return intent(manager, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadGivesFreshStaleOrMissing() throws Exception {
        for (Manager manager : MANAGERS) {
            // With no file, the load reports NOT_FOUND both in the broadcast and in the stored
            // status.
            app.deleteFile(FILE);
            start(manager, intent(manager, "LOAD"));
            assertEquals(PlaylistStatus.NOT_FOUND.name(), await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

            // A file saved just now is inside the 60000 ms limit, so the load succeeds with status
            // FRESH.
            new Playlist.PlaylistLoader(twoTracks("com.example.Screen")).save(app, FILE);
            start(manager, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
            Intent loaded = await(manager, "PLAYLIST_LOADED");
            assertEquals("com.example.Screen", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
            assertEquals("http://localhost/b.mp3", manager.current.get().getItem(1).uri);
            // The test expects the folder taken from the path Screen/playlist_1 to be Screen.
            assertEquals("Screen", manager.current.get().folder);

            // Two minutes old: stale for a one-minute limit; a limit of 0 takes any age.
            assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 120000L));
            start(manager, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
            assertEquals(PlaylistStatus.STALE.name(), await(manager, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, manager.status.apply(app));
            start(manager, intent(manager, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            await(manager, "PLAYLIST_LOADED");
        }
    }

    @Test
    public void expandReadsTheFeedAndSaves() throws Exception {
        // Every manager's EXPAND reads the same feed URL from ARRAYS.
        expandIntentArrays(feedUrl);
        for (Manager manager : MANAGERS) {
            app.deleteFile(FILE);
            Playlist shell = shell("com.example.Screen");
            manager.setCurrent.accept(shell);
            // A player holding the shell shows whether expanding swaps the player's list for the
            // expanded one.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            player.get().setPlaylist(shell);
            start(manager, expandIntent(manager));
            assertEquals("com.example.Screen", await(manager, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(FILE, await(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
            Playlist expanded = manager.current.get();
            // The player holding the list goes on with the expanded one.
            assertSame(expanded, player.destroy().get().getPlaylist());
            // The feed's two items become two tracks with the episode titles and enclosure URLs,
            // and isSameAs still matches the shell.
            assertEquals(2, expanded.size());
            assertEquals("Episode 2", expanded.getItem(1).title);
            assertEquals("http://localhost/ep2.mp3", expanded.getItem(1).uri);
            assertTrue(expanded.isSameAs(shell));

            // Reading the saved file back shows that the two expanded tracks reached FILE.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            assertEquals(2, loader.build(app).size());
        }
    }

    @Test
    public void expandWithAnUnreadableFeedFails() throws Exception {
        // No server context matches /missing.xml, so the feed cannot be read and the manager is
        // expected to keep the shell.
        expandIntentArrays(feedUrl.replace("feed.xml", "missing.xml"));
        for (Manager manager : MANAGERS) {
            Playlist shell = shell("com.example.Screen");
            manager.setCurrent.accept(shell);
            start(manager, expandIntent(manager));
            assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertSame(shell, manager.current.get());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            // With no current playlist, SAVE is expected to report ERROR_SAVING.
            manager.setCurrent.accept(null);
            start(manager, intent(manager, "SAVE"));
            assertEquals(PlaylistStatus.ERROR_SAVING.name(), await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));

            app.deleteFile(FILE);
            manager.setCurrent.accept(twoTracks("com.example.Saved"));
            start(manager, intent(manager, "SAVE"));
            assertEquals(FILE, await(manager, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            assertEquals("com.example.Saved", loader.build(app).id);
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // The ?slow query makes the server hold the feed response until slowRelease opens.
        expandIntentArrays(feedUrl + "?slow");
        for (Manager manager : MANAGERS) {
            // New latches for each manager, since a latch once counted down stays open.
            slowRequested = new CountDownLatch(1);
            slowRelease = new CountDownLatch(1);
            Playlist shell = shell("com.example.Screen");
            manager.setCurrent.accept(shell);
            ServiceController<? extends Service> controller = start(manager, expandIntent(manager));
            // Waits until the expand's request has reached the server, so CANCEL arrives while the
            // expand is running.
            assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
            // CANCEL goes to the same service instance as the expand, with a new start id.
            controller.withIntent(new Intent(manager.prefix + "action.CANCEL")).startCommand(0, 2);
            // Releases the held response; the expand then ends as cancelled and leaves the shell
            // as the current list.
            slowRelease.countDown();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
            assertSame(shell, manager.current.get());
            // The cancelled instance reports a later load as cancelled too.
            controller.withIntent(intent(manager, "LOAD")).startCommand(0, 3);
            assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            // And a later expand, once: the load after it gives the next broadcast.
            controller.withIntent(expandIntent(manager)).startCommand(0, 4);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
            controller.withIntent(intent(manager, "LOAD")).startCommand(0, 5);
            assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), await(manager, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }
}
