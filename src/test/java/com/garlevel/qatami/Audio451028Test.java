package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio451028 screen, opened from the start page's app link, with the real playback service bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio451028Test {

    private Application app;
    private ServiceController<AudioService> serviceController;
    private AudioService service;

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

    private ActivityController<Audio451028> openFromStartPage() {
        final Html112688 start = Robolectric.buildActivity(Html112688.class).setup().get();
        final WebViewClient links = shadowOf(start.webView).getWebViewClient();
        links.shouldOverrideUrlLoading(start.webView, "andromo://Audio451028");
        final Intent intent = shadowOf(start).getNextStartedActivity();
        final ActivityController<Audio451028> controller = Robolectric.buildActivity(Audio451028.class, intent).setup();
        runServices();
        return controller;
    }

    private static PlaylistAdapter adapter(final Audio451028 activity) {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void opensAndShowsItsTwoAssetTracks() {
        final Audio451028 activity = openFromStartPage().get();
        assertEquals(2, adapter(activity).getItemCount());
        assertEquals("Tone A", adapter(activity).getItem(0).title);
        assertEquals("tone_660.wav", adapter(activity).getItem(1).uri);
    }

    @Test
    public void trackInfoWithNothingPendingClosesAndReportsTheFailure() {
        final Audio451028 activity = openFromStartPage().get();
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
