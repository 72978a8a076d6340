package com.garlevel.qatami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/**
 * Base of the audio screens' tests: opens a screen as a user does, from the start page's app
 * link, with the real playback service bound, and runs the services the screen starts as the
 * system would. Its static helpers serve the other tests too.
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

    /** Collects the local broadcasts of the given actions until closed. */
    static final class Broadcasts extends BroadcastReceiver implements AutoCloseable {
        final List<Intent> received = new ArrayList<>();
        private final Context context;

        Broadcasts(final Context context, final String... actions) {
            this.context = context;
            final IntentFilter filter = new IntentFilter();
            for (final String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(final Context c, final Intent intent) {
            received.add(intent);
        }

        /** The broadcast manager outlives the test: nothing of a test may stay registered. */
        @Override
        public void close() {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    /** Runs the main looper until the condition holds (workers report from their own threads), for ten seconds at most. */
    static void waitUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The resources, with the string arrays that the function gives (null: the real one). */
    @SuppressWarnings("deprecation")
    static Resources withArrays(final Resources base, final IntFunction<String[]> arrays) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(final int id) {
                final String[] values = arrays.apply(id);
                return values != null ? values : super.getStringArray(id);
            }
        };
    }

    /** Installs an app that takes the action for links of the scheme. */
    static void addViewer(final Context context, final String action, final String scheme) {
        final ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}
