package com.garlevel.qatami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the audio screens' tests: opens a screen as a user does, from the start page's app
 * link, with the real playback service bound, and runs the services the screen starts as the
 * system would.
 */
abstract class AudioScreens {

    Application app;
    AudioService service;
    /** Other services the screen starts, by class name, that are to run too. */
    final Map<String, Class<? extends Service>> alsoRun = new HashMap<>();
    private ServiceController<AudioService> serviceController;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void bindPlaybackService() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    /** Closes every screen first: their receivers stay on the shared LocalBroadcastManager until then. */
    @After
    public void closeScreens() {
        for (final ActivityController<?> controller : opened) {
            close(controller);
        }
        serviceController.destroy();
        DataSource.reset();
    }

    void close(final ActivityController<?> controller) {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                service.onStartCommand(intent, 0, 1);
            } else if (alsoRun.containsKey(name)) {
                Robolectric.buildService(alsoRun.get(name), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    <T extends Activity> ActivityController<T> open(final Class<T> screen) {
        final ActivityController<Html112688> startPage = Robolectric.buildActivity(Html112688.class).setup();
        opened.add(startPage);
        final Html112688 start = startPage.get();
        shadowOf(start.webView).getWebViewClient().shouldOverrideUrlLoading(start.webView, "andromo://" + screen.getSimpleName());
        return track(Robolectric.buildActivity(screen, shadowOf(start).getNextStartedActivity()).setup());
    }

    <T extends Activity> ActivityController<T> track(final ActivityController<T> controller) {
        opened.add(controller);
        runServices();
        return controller;
    }

    static PlaylistAdapter adapter(final Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    void tapRow(final Activity screen, final int index) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        runServices();
    }

    /** Picks a row-menu entry: the group is the action, the item id the row. */
    static boolean rowMenu(final Activity screen, final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }
}
