package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastTaskTest {

    private static ShoutcastInfo fetch(final String url) throws Exception {
        final AtomicReference<ShoutcastInfo> result = new AtomicReference<>();
        final ShoutcastTask task = new ShoutcastTask(result::set);
        task.execute(url);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    private static Socket listen(final int port) throws Exception {
        final Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.getOutputStream().write("GET /;stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        final InputStream in = socket.getInputStream();
        in.read(new byte[100]);
        return socket;
    }

    @Test
    public void readsTheStandInsStatusPage() throws Exception {
        final int port = RadioStandIn.start(new java.io.File("."));
        // Two stream clients from one address: two listeners, one unique.
        try (Socket first = listen(port); Socket second = listen(port)) {
            final ShoutcastInfo info = fetch("http://localhost:" + port + "/;stream");
            assertEquals(2, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(2, info.peakListeners);
            assertEquals(1, info.status);
            assertEquals(128, info.bitrate);
            assertEquals("Test tone, 440 Hz", info.getSongTitle());
        }
    }

    @Test
    public void failuresGiveTheEmptyInfo() throws Exception {
        assertSame(ShoutcastInfo.empty(), fetch("http://localhost:" + RadioStandIn.freePort() + "/stream"));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            assertSame(ShoutcastInfo.empty(), fetch("http://localhost:" + server.getAddress().getPort() + "/;stream"));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void parsingRules() {
        final ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,0,9,50,2,64,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
        assertEquals("", ShoutcastInfo.parse("1,1,1,32,1,128,").getSongTitle());
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,1,32,1,128"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("a,1,1,32,1,128,x"));
        assertEquals("http://localhost:8765/7.html", ShoutcastTask.statusPageUrl("http://localhost:8765/;stream"));
    }
}
