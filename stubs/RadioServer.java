/*
 * Stand-in for an internet radio server (SHOUTcast v1 style), for trying the app on one machine.
 * Run: java stubs/RadioServer.java [port] [folder]   (port 8765 and the current folder by default)
 * It serves on localhost only:
 *   /;stream or /stream  a live stream without end: a generated 440 Hz tone, 16-bit mono PCM WAV;
 *   /7.html              its status page, "current,status,peak,max,unique,bitrate,song title",
 *                        where current is the number of stream clients connected now, peak the
 *                        most ever at once, unique the distinct client addresses among them;
 *   anything else        the file of that path in the folder (podcast feed, episodes, ...).
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RadioServer {

    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Test tone, 440 Hz";

    private final File folder;
    /** Addresses of the stream clients connected now, one entry per connection. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peak;

    RadioServer(final File folder) {
        this.folder = folder;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File folder = new File(args.length > 1 ? args[1] : ".");
        final RadioServer server = new RadioServer(folder);
        try (ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Radio stand-in on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
            while (true) {
                final Socket client = socket.accept();
                final Thread thread = new Thread(() -> server.serve(client));
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    void serve(final Socket client) {
        try (Socket socket = client) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            final String request = in.readLine();
            String header;
            do {
                header = in.readLine();
            } while (header != null && !header.isEmpty());
            if (request == null) {
                return;
            }
            final String[] parts = request.split(" ");
            final String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            final int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            path = URLDecoder.decode(path, "UTF-8");
            final OutputStream out = socket.getOutputStream();
            if (path.equals("/;stream") || path.equals("/stream")) {
                stream(socket, out);
            }
            else if (path.equals("/7.html")) {
                final byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                respond(out, "200 OK", "text/html", page.length);
                if (!method.equals("HEAD")) {
                    out.write(page);
                }
            }
            else {
                file(out, path, method);
            }
            out.flush();
        }
        catch (IOException e) {
            // The client went away.
        }
    }

    /** The seven fields of the status page. */
    synchronized String status() {
        final Set<InetAddress> unique = new HashSet<>(listeners);
        // The second field is always 1 here, so it reports a connected source; a SHOUTcast v1
        // server reports 0 there when no source is connected.
        return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + SONG_TITLE;
    }

    private synchronized void join(final InetAddress address) {
        listeners.add(address);
        peak = Math.max(peak, listeners.size());
    }

    private synchronized void leave(final InetAddress address) {
        listeners.remove(address);
    }

    private void stream(final Socket socket, final OutputStream out) throws IOException {
        final InetAddress address = socket.getInetAddress();
        join(address);
        try {
            // Stream replies start with HTTP/1.0 200 OK, whereas a SHOUTcast v1 server answers
            // with ICY 200 OK. The audio here is a generated WAV tone instead of a relayed source.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Qatami test radio\r\nicy-br: " + BITRATE
                    + "\r\nCache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader());
            // A tenth of a second at a time, paced like a live source.
            final byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
            long sample = 0;
            while (true) {
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    final short value = (short) (Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE) * 8000);
                    chunk[i] = (byte) value;
                    chunk[i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally {
            leave(address);
        }
    }

    /** A WAV header whose sizes say "as long as can be", as a live source never ends. */
    static byte[] wavHeader() {
        final byte[] header = new byte[44];
        put(header, 0, "RIFF");
        int32(header, 4, 0xFFFFFFFF);
        put(header, 8, "WAVEfmt ");
        int32(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = 1; // mono
        int32(header, 24, SAMPLE_RATE);
        int32(header, 28, SAMPLE_RATE * 2);
        header[32] = 2;
        header[34] = 16;
        put(header, 36, "data");
        int32(header, 40, 0xFFFFFFFF - 36);
        return header;
    }

    private static void put(final byte[] b, final int at, final String s) {
        System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, s.length());
    }

    private static void int32(final byte[] b, final int at, final int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private void file(final OutputStream out, final String path, final String method) throws IOException {
        final File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            final byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
            respond(out, "404 Not Found", "text/plain", body.length);
            if (!method.equals("HEAD")) {
                out.write(body);
            }
            return;
        }
        respond(out, "200 OK", type(file.getName()), file.length());
        if (method.equals("HEAD")) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    private static void respond(final OutputStream out, final String status, final String type, final long length)
            throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    static String type(final String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".xml") || lower.endsWith(".rss")) {
            return "application/rss+xml";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
