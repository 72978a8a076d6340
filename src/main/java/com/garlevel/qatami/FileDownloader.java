/*
 * Each start intent is put in the queued list and gets one task on the single worker thread. The
 * task takes its request from the list under the list's lock, marks it as running and downloads
 * it. Only then does the task post back to the main thread to lower the jobs count, and the
 * service stops itself when the count reaches zero. A cancel intent matches requests by FROM_URI
 * and TIMESTAMP, removes matching queued requests, and raises cancelRunning for a matching running
 * one.
 */
package com.garlevel.qatami;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step with a
 * local broadcast that carries the request's extras. CANCEL is handled at once on the main thread,
 * not queued behind the running download: it drops a queued request, and the running one stops
 * at its next read.
 */
public class FileDownloader extends Service {

    static final String ACTION_CANCEL = "com.garlevel.qatami.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garlevel.qatami.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garlevel.qatami.extra.";
    /**
     * The first read always sends PROGRESS because lastProgress starts at 0; after that a read
     * sends one only if 500 ms have passed since the last.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Requests not started yet; guarded by itself. */
    private final List<Intent> queued = new ArrayList<>();
    /**
     * running and cancelRunning are written on the worker and read on the main thread, or the
     * other way round, so both are volatile.
     */
    private volatile Intent running;
    private volatile boolean cancelRunning;
    /** Requests taken and not finished; main thread only. */
    private int jobs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
            if (jobs == 0) {
                stopSelf();
            }
        } else if (intent != null) {
            final Intent request = intent;
            synchronized (queued) {
                queued.add(request);
            }
            // Every request counts as a job, even one a later cancel drops; its task still runs
            // and lowers the count, so the count stays balanced.
            jobs++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    boolean taken;
                    synchronized (queued) {
                        // remove returns false when a cancel has already dropped the request; then
                        // nothing is downloaded, but the count is still lowered below.
                        taken = queued.remove(request);
                        if (taken) {
                            // The flag is reset and running is set inside the same lock that
                            // cancel holds. This means a cancel either drops the request from the
                            // list or sees it as running, never neither.
                            cancelRunning = false;
                            running = request;
                        }
                    }
                    if (taken) {
                        download(request);
                        running = null;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // jobs changes only on the main thread, where onStartCommand also
                            // raises it, so it needs no lock.
                            if (--jobs == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker; the flag also ends the read loop at its next check
        // and makes a resulting IOException count as a cancel.
        cancelRunning = true;
        worker.shutdownNow();
        super.onDestroy();
    }

    /** A cancel applies to requests for its URI made no later than the cancel itself. */
    private static boolean matches(Intent request, String fromUri, long timestamp) {
        // Example: a request stamped 100 matches a cancel stamped 150, but one stamped 200 does
        // not. A request without a stamp counts as 0, and a cancel without a stamp counts as
        // Long.MAX_VALUE, so it covers every request for that URI.
        return request != null && fromUri != null && fromUri.equals(request.getStringExtra(EXTRA + "FROM_URI"))
                && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= timestamp;
    }

    private void cancel(Intent cancel) {
        String fromUri = cancel.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = cancel.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
        List<Intent> dropped = new ArrayList<>();
        synchronized (queued) {
            for (Intent request : queued) {
                if (matches(request, fromUri, timestamp)) {
                    dropped.add(request);
                }
            }
            queued.removeAll(dropped);
            if (matches(running, fromUri, timestamp)) {
                cancelRunning = true;
            }
        }
        // The CANCELLED broadcasts are sent after the lock is released.
        for (Intent request : dropped) {
            broadcast("CANCELLED", request);
        }
    }

    /** The broadcast for one event of a request: it carries the request's extras. */
    private static Intent event(String what, Intent request) {
        // The event gets every extra of the request, so receivers can tell which request it
        // concerns.
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private void broadcast(String what, Intent request) {
        send(event(what, request));
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target without OVERWRITE is reported as DOWNLOADED without any connection
        // being made.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        // Bytes are written to the .part file, so the target name appears only after a complete
        // read and rename.
        File part = new File(target.getPath() + ".part");
        broadcast("DOWNLOADING", request);
        try {
            HttpURLConnection http = open(request);
            int code = http.getResponseCode();
            // For example, a 404 becomes "HTTP 404 Not Found" in the ERROR broadcast's
            // ERROR_MESSAGE.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String type = http.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" and is compared with
                // each refused type without regard to case.
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String mimeType : refused) {
                    if (baseType.equals(mimeType.toLowerCase(Locale.ROOT))) {
                        throw new IOException("Unacceptable content type " + baseType);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, which is why TOTAL_BYTES is
            // clamped to 0.
            long total = http.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel stops the loop after at most
                // one more 8192-byte chunk, once the read returns.
                while (!cancelRunning && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send(event("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                    }
                }
            } finally {
                http.disconnect();
            }
            // The loop ends either at end of stream or on cancel; a cancel throws away the partial
            // file.
            if (cancelRunning) {
                part.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // The old target is removed first so that, with OVERWRITE, the rename does not meet an
            // existing file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            // An exception that comes during a cancel is reported as CANCELLED, not ERROR.
            if (cancelRunning) {
                broadcast("CANCELLED", request);
            } else {
                send(event("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            }
        }
    }

    /** Connects with the request's Accept header. */
    private HttpURLConnection open(Intent request) throws IOException {
        // No network traffic happens here; the connection is made by getResponseCode in download.
        HttpURLConnection http = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        return http;
    }
}
