/*
 * Tests ShoutcastTask and ShoutcastInfo.parse. fetch runs the task with a callback that stores its
 * result, blocks on get until the background work ends, then idles the main looper so the callback
 * has run before the result is read. One test reads RadioStandIn's status page. Another reaches
 * failure through a closed port and through a plain web server. The last one parses strings
 * directly.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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

    @Test
    public void readsTheStandInsStatusPage() throws Exception {
        final int port = RadioStandIn.start(new java.io.File("."));
        final ShoutcastInfo info = fetch("http://localhost:" + port + "/;stream");
        assertEquals(1, info.status);
        assertEquals(128, info.bitrate);
        assertEquals("Test tone, 440 Hz", info.getSongTitle());
    }

    @Test
    public void failuresGiveTheEmptyInfo() throws Exception {
        assertSame(ShoutcastInfo.empty(), fetch("http://localhost:" + RadioStandIn.freePort() + "/stream"));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            // Only /7.html answers 200, and its page has no comma fields, so the task gets a reply
            // that parses to the empty info.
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
        // Commas after the sixth field stay in the title. Six fields alone, or a first field that
        // is not a number, give the shared empty instance, which assertSame checks.
        assertEquals("Artist - Song, live", ShoutcastInfo.parse("<html><body>3,0,9,50,2,64,Artist - Song, live</body></html>").getSongTitle());
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,1,32,1,128"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("a,1,1,32,1,128,x"));
    }
}
