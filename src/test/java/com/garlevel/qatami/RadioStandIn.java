/*
 * Runs the stub radio server inside the test process. freePort picks a loopback port, and start
 * runs RadioServer.main by reflection on a daemon thread, then polls that port until it accepts a
 * connection.
 */
package com.garlevel.qatami;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts stubs/RadioServer (package-less, so reached by name) in this process on a free loopback port. */
final class RadioStandIn {

    private RadioStandIn() {
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a port; the socket closes on return, so the port is free
        // again for the server.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static int start(final File folder) throws Exception {
        final int port = freePort();
        final Thread thread = new Thread(() -> {
            try {
                Class.forName("RadioServer").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[] { String.valueOf(port), folder.getPath() });
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // This is a daemon thread because main loops on accept forever and must not keep the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        // It tries up to 100 times, 50 ms apart, for about five seconds. Each probe connects and
        // closes at once, so the server reads a null request and returns.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return port;
            }
            catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("radio stand-in did not start");
    }
}
