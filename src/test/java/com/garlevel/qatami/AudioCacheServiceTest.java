/*
 * Robolectric tests of AudioCacheService against a JDK HttpServer on a loopback port. The server
 * has paths for a normal audio file, a 404, an HTML page and a slow trickling stream. Jobs go in
 * through start intents or public calls; services the cache service starts in turn, such as
 * FileDownloader, are taken from the shadow application's queue by runStarted, one instance per
 * class. await repeats runStarted and main-looper idling until its condition holds, and results
 * are read from item states, written files and the local broadcasts that Broadcasts collects.
 * tearDown undoes all of this, including the static cache maps of the file names the tests use.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The cache service's jobs, run through its intents and public calls against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the extra, action and broadcast names: EXTRA + "FROM_URI" gives
     * com.garlevel.qatami.extra.FROM_URI.
     */
    private static final String EXTRA = "com.garlevel.qatami.extra.";
    private static final String ACTION = "com.garlevel.qatami.AudioCache.action.";
    private static final String BROADCAST = "com.garlevel.qatami.AudioCache.broadcast.";
    /**
     * Filled in setUp with (byte) i, so the bytes run 0..127, then -128..-1, and repeat; a stored
     * file equal to it shows that both order and length survived.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds the slow path's handler until released. A test counts it down to finish the download,
     * and tearDown always does so that no handler is left trickling.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Written by a server thread and read by the test thread.
     */
    private volatile String acceptHeader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Controllers of the services the cache service started, keyed by class name, so a second
     * start intent reaches the same instance as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private AudioScreens.Broadcasts broadcasts;
    /**
     * Every started class name in order, with duplicates kept, so tests can count how many jobs
     * were started.
     */
    private final List<String> startedNames = new ArrayList<>();
    /**
     * Shared by every startCommand, so each call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, 200, "audio/mpeg", AUDIO);
        });
        server.createContext("/b.mp3", ex -> reply(ex, 200, "audio/mpeg", AUDIO));
        server.createContext("/missing.mp3", ex -> reply(ex, 404, "text/plain", "gone".getBytes()));
        server.createContext("/page.mp3", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Trickles data until the test releases it, then sends the rest.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client cannot know the size in
            // advance.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // Up to 1000 rounds, each waiting 10 ms for the release and otherwise sending 100
                // bytes. Once released, or after the last round, the whole 20000-byte array
                // follows. Released after three rounds, the body is 300 + 20000 bytes.
                for (int i = 0; i < 1000 && !slowRelease.await(10, TimeUnit.MILLISECONDS); i++) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                }
                out.write(AUDIO);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        List<String> actions = new ArrayList<>();
        // All eight broadcast actions the tests look for; any other broadcast the service sends is
        // not collected.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "DOWNLOADING", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            actions.add(BROADCAST + name);
        }
        broadcasts = new AudioScreens.Broadcasts(app, actions.toArray(new String[0]));
        newService();
    }

    @After
    public void tearDown() {
        broadcasts.close();
        controller.destroy();
        for (ServiceController<? extends Service> c : started.values()) c.destroy();
        // Ends any slow handler still looping before the server stops.
        slowRelease.countDown();
        server.stop(0);
        // The cache maps are held statically by file name, so each name the tests select or merge
        // is reset to null; the next test then sees only what is on disk.
        for (String name : new String[] {"c1.dat", "old.dat", "audio_cache.dat", "x.dat", "y.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed length equal to the body, then the body in full.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void newService() {
        // The service is only created here; each command then drives onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The old service's started controllers belong to it, and the caller destroys them before
        // a restart.
        started.clear();
    }

    private void command(String action, String fromUri) {
        // Sends one job with its URI as FROM_URI, a fresh start id and no flags.
        controller.withIntent(new Intent(action).putExtra(EXTRA + "FROM_URI", fromUri)).startCommand(0, ++startId);
    }

    /** Starts every service asked for, one instance per class as on a device. */
    @SuppressWarnings("unchecked")
    private void runStarted() {
        Intent intent;
        // Drains the queue, including intents queued while earlier ones ran.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            startedNames.add(name);
            ServiceController<? extends Service> c = started.get(name);
            // The first intent for a class builds and creates the service; later intents only call
            // startCommand on it.
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Started services run before the looper idles, so their posted results are delivered in
        // the same round.
        AudioScreens.waitUntil(() -> {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast of the action in arrival order, or null if none came; tests
        // clear received to look at a later one.
        for (Intent intent : broadcasts.received) {
            if ((BROADCAST + action).equals(intent.getAction())) return intent;
        }
        return null;
    }

    private void awaitState(String uri, CacheItem.CacheState state) throws InterruptedException {
        await(() -> service.getItem(uri).state == state);
    }

    private String download(String path) throws InterruptedException {
        String uri = base + path;
        // download returns true when the job is accepted; waiting for DOWNLOADED means the URI is
        // returned only once the file is stored.
        assertTrue(service.download(uri));
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadIntentStoresTheFileAndPlaysIt() throws Exception {
        String uri = base + "/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY and a PendingIntent, the service sends that intent after storing the file,
        // as checked below.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play)).startCommand(0, ++startId);
        await(() -> broadcast("DOWNLOADED") != null);

        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The request asked for any audio type.
        assertEquals("audio/*", acceptHeader);
        // The first broadcast sent on the application is the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service left the foreground once its only download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsARunningOrQueuedDownloadOnly() throws Exception {
        String slow = base + "/slow.mp3";
        String queued = base + "/b.mp3";
        // The slow file holds the downloader while the second file waits queued.
        service.download(slow);
        service.download(queued);
        awaitState(slow, CacheItem.CacheState.DOWNLOADING);

        // Cancelling the queued item leaves the running one untouched.
        service.cancelDownload(queued);
        awaitState(queued, CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(slow).state);

        service.cancelDownload(slow);
        awaitState(slow, CacheItem.CacheState.CANCELLED);
        // Neither the final file nor its .part file is left after a cancel.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(service.getFilePath(slow) + ".part").exists());
        assertFalse(service.isCached(slow));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Neither a cancelled nor an unknown item is cancelled again.
        service.cancelDownload(slow);
        service.cancelDownload(base + "/unknown.mp3");
        // Neither call queued a new service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void deleteIntentRemovesTheFileAndTheFlag() throws Exception {
        String uri = download("/a.mp3");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        command(ACTION + "DELETE", uri);
        await(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // The item stays known, back at READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void saveCacheWritesTheMapThatANewServiceLoads() throws Exception {
        service.selectCache("c1.dat");
        // Selecting this file for the first time fails with ERROR; waiting for it keeps that load
        // from landing after the download.
        await(() -> broadcast("ERROR") != null); // c1.dat does not exist yet
        String uri = download("/a.mp3");
        // States are set directly, as if a download were halfway through at 42.
        service.setStatus(base + "/b.mp3", CacheItem.CacheState.DOWNLOADING);
        service.setProgress(base + "/b.mp3", 42);

        controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, ++startId);
        await(() -> broadcast("SAVED") != null);
        assertEquals("c1.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("c1.dat").exists());

        // Simulates a restart: both services are destroyed, and the static map for c1.dat is
        // dropped so the new service must read the file. Pending starts and collected broadcasts
        // are also forgotten.
        controller.destroy();
        for (ServiceController<? extends Service> c : started.values()) c.destroy();
        AudioCacheService.putCacheMap("c1.dat", null);
        shadowOf(app).clearStartedServices();
        broadcasts.received.clear();
        newService();
        service.selectCache("c1.dat");
        await(() -> broadcast("LOADED") != null);
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(item.filePath).exists());
        // A download that was running when saved comes back queued.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(base + "/b.mp3").state);
    }

    @Test
    public void loadCacheMergesAnotherFileOnce() throws Exception {
        // One tab-separated record, in the format the merge reads: URI, file path, state and two
        // numbers.
        try (FileOutputStream out = app.openFileOutput("old.dat", Context.MODE_PRIVATE)) {
            out.write("http://old/x.mp3\t/sdcard/x.mp3\tDOWNLOADED\t1\t7\n".getBytes(StandardCharsets.UTF_8));
        }
        // One item is set before any cache file is selected and one after, to show that the merge
        // changes neither.
        service.setStatus(base + "/b.mp3", CacheItem.CacheState.STOPPED); // before any file is selected
        service.selectCache("audio_cache.dat");
        service.setStatus(base + "/a.mp3", CacheItem.CacheState.STOPPED);
        service.loadCache("old.dat");
        await(() -> broadcast("LOADED") != null);
        // The source file is removed once it has been merged.
        await(() -> !app.getFileStreamPath("old.dat").exists());

        assertTrue(service.isCached("http://old/x.mp3"));
        assertEquals("/sdcard/x.mp3", service.getFilePath("http://old/x.mp3"));
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(base + "/a.mp3").state);
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(base + "/b.mp3").state);
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        // The merged record lands in the selected audio_cache.dat map.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached("http://old/x.mp3"));

        service.loadCache("old.dat");
        // Merging the same file again starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aMissingMergeSourceIsNotAskedForAgain() throws Exception {
        service.loadCache("none.dat");
        // The first request starts the service to look for the file.
        assertNotNull(shadowOf(app).peekNextStartedService());
        // A missing source is remembered in the AudioCacheService preferences as notfound_ plus
        // its name; after that, no start is requested for it.
        await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_none.dat", false));
        service.loadCache("none.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void httpErrorsAndRefusedTypesEndAsError() throws Exception {
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        service.download(missing);
        awaitState(missing, CacheItem.CacheState.ERROR);
        Intent error = broadcast("ERROR");
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        // The error names the file and carries the HTTP status in its message.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        broadcasts.received.clear();
        service.download(page);
        awaitState(page, CacheItem.CacheState.ERROR);
        // A text/html reply is refused, and nothing of it is kept on disk or in the map.
        assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anItemCachedAndPresentIsNotFetchedAgain() throws Exception {
        String uri = download("/a.mp3");
        // Handled at once, so the broadcast and the state are checked without waiting.
        command(ACTION + "DOWNLOAD", uri);
        assertNotNull(broadcast("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Once the file is gone it is fetched again.
        new File(service.getFilePath(uri)).delete();
        // With the file deleted, download starts a job again.
        assertTrue(service.download(uri));
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withoutUsableStorageNothingIsDownloaded() {
        // With storage removed, download is refused before anything is tracked, started or shown
        // in the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(base + "/a.mp3"));
        assertFalse(service.isTracked(base + "/a.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theLastOfTheRunningDownloadsLeavesTheForegroundAndSaves() throws Exception {
        service.selectCache("x.dat");
        await(() -> broadcast("ERROR") != null); // x.dat does not exist yet
        String fast = base + "/a.mp3";
        String slow = base + "/slow.mp3";
        service.download(fast);
        service.download(fast); // already pending: no second request
        service.download(slow);
        awaitState(fast, CacheItem.CacheState.DOWNLOADED);
        awaitState(slow, CacheItem.CacheState.DOWNLOADING);
        // The slow download keeps the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        // There are two downloader starts, one per distinct URI; the repeated fast request added
        // none.
        assertEquals(2, Collections.frequency(startedNames, FileDownloader.class.getName()));

        // Releasing the handler lets the slow download finish, and with it the last running job.
        slowRelease.countDown();
        awaitState(slow, CacheItem.CacheState.DOWNLOADED);
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the last download ends, the selected x.dat is written.
        await(() -> app.getFileStreamPath("x.dat").exists());
        assertTrue(AudioCacheService.getCacheMap("x.dat").isCached(slow));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.selectCache("x.dat");
        String slow = base + "/slow.mp3";
        service.download(slow);
        awaitState(slow, CacheItem.CacheState.DOWNLOADING);
        // Switching files writes x.dat, which the SAVED broadcast marks.
        service.selectCache("y.dat");
        await(() -> broadcast("SAVED") != null); // x.dat written on the switch
        slowRelease.countDown();
        // The slow download finishes after the switch.
        await(() -> broadcast("DOWNLOADED") != null);

        // y.dat does not track the slow download; it was recorded in x.dat, the file selected when
        // it began.
        assertFalse(service.isTracked(slow));
        // Dropping the static map makes the next selectCache read x.dat from disk.
        AudioCacheService.putCacheMap("x.dat", null);
        service.selectCache("x.dat");
        await(() -> service.isCached(slow));
        assertTrue(new File(service.getFilePath(slow)).exists());
    }
}
