/*
 * Tests the store links that Market288986 opens and the measuring of AspectRatioImageView.
 * runIntent is called on a context, and the test reads the activity it started, or the toast shown
 * when none could start. Which store link is tried depends on the static UrlIntents.store, which
 * tearDown sets back to Google Play so a test that changes it does not affect the next one.
 * checkActivities makes a start with no registered viewer fail, as on a device.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketAndImageViewTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
    }

    @After
    public void tearDown() {
        UrlIntents.store = UrlIntents.STORE_GOOGLE_PLAY;
    }

    /**
     * Data string of the next started activity, or null when nothing was started.
     */
    private String opened() {
        final Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void googlePlayOpensTheStoreAppElseTheWebPageElseSaysSo() {
        // With no viewers registered, neither the store app nor the web page can open.
        new Market288986().runIntent(app);
        assertNull(opened());
        assertEquals("No app found to open this store link", ShadowToast.getTextOfLatestToast());

        // An http viewer alone gives the Play web page; adding a market viewer makes the store app
        // link win.
        AudioScreens.addViewer(app, Intent.ACTION_VIEW, "http");
        new Market288986().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.garlevel.qatami", opened());

        AudioScreens.addViewer(app, Intent.ACTION_VIEW, "market");
        new Market288986().runIntent(app);
        assertEquals("market://details?id=com.garlevel.qatami", opened());
    }

    @Test
    public void amazonAndAlternativeStoresOpenTheirLinks() {
        AudioScreens.addViewer(app, Intent.ACTION_VIEW, "amzn");
        AudioScreens.addViewer(app, Intent.ACTION_VIEW, "market");
        // Amazon uses the amzn scheme with the package as the p parameter; the alternative store
        // opens the same market link as Google Play.
        UrlIntents.store = UrlIntents.STORE_AMAZON;
        new Market288986().runIntent(app);
        assertEquals("amzn://apps/android?p=com.garlevel.qatami", opened());

        UrlIntents.store = UrlIntents.STORE_ALTERNATIVE;
        new Market288986().runIntent(app);
        assertEquals("market://details?id=com.garlevel.qatami", opened());
    }

    @Test
    public void emptyPackageNameOnAmazonOnlyShowsAToast() {
        UrlIntents.store = UrlIntents.STORE_AMAZON;
        // the sublink resource names a package; a developer page link has none
        final android.content.Context developerLink = new android.content.ContextWrapper(app) {
            @Override
            public android.content.Context getApplicationContext() {
                return this;
            }

            @Override
            public android.content.res.Resources getResources() {
                return new android.content.res.Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
                    @Override
                    public String getString(final int id) {
                        return id == R.string.Market288986_sublink ? "developer?id=Someone" : super.getString(id);
                    }
                };
            }
        };
        new Market288986().runIntent(developerLink);
        assertNull(opened());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageViewTakesItsHeightFromTheDrawablesAspectRatio() {
        final AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        // A 200x100 drawable measured at an exact width of 300 with fit=width gets height 300 *
        // 100 / 200 = 150, inside the 1000 at-most limit.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
