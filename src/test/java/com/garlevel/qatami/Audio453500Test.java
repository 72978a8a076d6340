package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio453500 screen (a live stream and an asset tone), opened from the start page with the real playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio453500Test {

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Audio453500> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Closed first, so its receivers leave the app-wide broadcast manager.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        serviceController.destroy();
    }

    /** Runs what the screen hands to the playback service, as the system would. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio453500 openFromStartPage() {
        final Html112688 start = Robolectric.buildActivity(Html112688.class).setup().get();
        final WebViewClient links = shadowOf(start.webView).getWebViewClient();
        links.shouldOverrideUrlLoading(start.webView, "andromo://Audio453500");
        final Intent intent = shadowOf(start).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio453500.class, intent).setup();
        runServices();
        return screen.get();
    }

    private static PlaylistAdapter adapter(final Audio453500 activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** A row's long-press menu entry: the group is the action, the id the row. */
    private static void rowMenu(final Audio453500 activity, final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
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
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    @Test
    public void streamTrackInfoShowsTheStatusPage() throws Exception {
        final int port = RadioStandIn.start(new File("."));
        final Audio453500 activity = openFromStartPage();
        adapter(activity).getItem(0).uri = "http://localhost:" + port + "/;stream";
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), port)) {
            listener.getOutputStream().write("GET /;stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listener.getInputStream().read(new byte[100]);
            rowMenu(activity, 6, 0);
            activity.pendingTask.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Local Radio") && title.endsWith("Test tone, 440 Hz"));
        final String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void liveStreamCannotBeARingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio453500 activity = openFromStartPage();
        rowMenu(activity, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }
}
