/*
 * Finds the launcher activity of the app's own package through the package manager, takes the
 * first match and runs it to the resumed state with Robolectric's setup. After idling the main
 * looper so posted work finishes, it requires the webView1 view and prints the activity's class,
 * its title and the URL its WebView last loaded.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: the activity that the launcher intent resolves to, run under
 * Robolectric, and prints what its screen shows. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if no activity answers the launcher intent, which fails the run.
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        final Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(screen, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final WebView webView = (WebView) activity.findViewById(R.id.webView1);
        assertNotNull(webView);
        System.out.println("Started " + screen.getName());
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
    }
}
