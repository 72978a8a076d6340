/*
 * Robolectric tests for the Audio453500 screen, whose list holds a live stream at row 0 and an
 * asset tone at row 1, with the playback service bound through the inherited helpers. They cover
 * the list, playing the tone, the stream's track info read from a local status server, and the
 * refusal to use a live stream as a ringtone.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Audio453500 screen (a live stream and an asset tone), opened from the start page with the real playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio453500Test extends AudioScreens {

    private Audio453500 openFromStartPage() {
        return open(Audio453500.class).get();
    }

    @Test
    public void opensAndShowsTheStreamAndTheTone() {
        final Audio453500 activity = openFromStartPage();
        assertEquals(2, adapter(activity).getItemCount());
        assertTrue(adapter(activity).getItem(0).type.isLiveStream());
        assertEquals("http://localhost:8765/;stream", adapter(activity).getItem(0).uri);
        assertEquals("Tone C", adapter(activity).getItem(1).title);
    }

    @Test
    public void rowTapPlaysTheToneThroughTheService() {
        final Audio453500 activity = openFromStartPage();
        tapRow(activity, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    @Test
    public void streamTrackInfoShowsTheStatusPage() throws Exception {
        // A local server is started and its port is put into row 0's uri, so the look-up reaches
        // it and not port 8765.
        final int port = RadioStandIn.start(new File("."));
        final Audio453500 activity = openFromStartPage();
        adapter(activity).getItem(0).uri = "http://localhost:" + port + "/;stream";
        // A socket requests the stream path and reads the first bytes, so the server counts one
        // listener while the look-up runs; the try block keeps the socket open until the dialog is
        // built.
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), port)) {
            listener.getOutputStream().write("GET /;stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listener.getInputStream().read(new byte[100]);
            rowMenu(activity, 6, 0);
            // get() blocks until the background look-up finishes, and idling the main looper then
            // delivers its result to the dialog.
            activity.pendingTask.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Local Radio") && title.endsWith("Test tone, 440 Hz"));
        final String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
        // The status must hold the online text, the listener string filled with 1 and 1, and the
        // bitrate string filled with 128.
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void liveStreamCannotBeARingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio453500 activity = openFromStartPage();
        // Row 0 is the stream; even with storage mounted and the permission granted, the ringtone
        // choice is refused with a toast naming the ringtone kind.
        rowMenu(activity, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }
}
