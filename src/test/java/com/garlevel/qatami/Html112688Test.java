/*
 * Exercises the Html112688 web screen under Robolectric through its WebView's shadowed clients:
 * which page it opens from an intent or saved state, how shouldOverrideUrlLoading routes app
 * links, phone and SMS schemes and web links, and how downloads, location prompts, refresh and the
 * back key behave. start runs the activity lifecycle through to visible and idles the main looper,
 * so the first page load has happened before a test reads it. With checkActivities on, an intent
 * that no registered app takes cannot start, and the tests expect the screen to answer such links
 * with a toast.
 */
package com.garlevel.qatami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html112688Test {

    /**
     * Bundled page the screen loads when neither a navigation extra nor saved state names another.
     */
    private static final String START_PAGE = "file:///android_asset/Html112688/index.html";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // startActivity throws ActivityNotFoundException when no app takes the intent, as on a device.
        shadowOf(app).checkActivities(true);
    }

    /**
     * Both arguments may be null; saved is passed to create and postCreate as the restored state.
     */
    private static Html112688 start(final Intent intent, final Bundle saved) {
        final ActivityController<Html112688> controller = Robolectric.buildActivity(Html112688.class, intent);
        controller.create(saved).start().postCreate(saved).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Html112688 start() {
        return start(null, null);
    }

    /**
     * Last URL the WebView was asked to load, as the shadow records it.
     */
    private static String loaded(final Html112688 activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Asks the screen's WebViewClient about a URL: true means the screen handled it, false leaves
     * the WebView to load it in place.
     */
    private static boolean open(final Html112688 activity, final String url) {
        final WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, url);
    }

    @Test
    public void opensStartPageWithTitle() {
        final Html112688 activity = start();
        assertEquals(START_PAGE, loaded(activity));
        assertEquals("Qatami", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void navigationExtraOpensPageInsideAssetFolderOnly() {
        final Intent inside = new Intent(app, Html112688.class).putExtra("com.garlevel.qatami.NAVIGATION_PAGE", "/index.html");
        assertEquals(START_PAGE, loaded(start(inside, null)));
        final Intent other = new Intent(app, Html112688.class).putExtra("com.garlevel.qatami.NAVIGATION_PAGE", "/other.html");
        assertEquals("file:///android_asset/Html112688/other.html", loaded(start(other, null)));
        // A path that climbs out of the asset folder with .. falls back to the start page instead
        // of loading outside it.
        final Intent outside = new Intent(app, Html112688.class).putExtra("com.garlevel.qatami.NAVIGATION_PAGE", "/../secret.html");
        assertEquals(START_PAGE, loaded(start(outside, null)));
    }

    @Test
    public void savedStateRestoresHistoryInsteadOfStartPage() {
        final Html112688 first = start();
        // Two history entries are pushed so the restored screen must come back on the newer one,
        // not the start page.
        shadowOf(first.webView).pushEntryToHistory(START_PAGE);
        shadowOf(first.webView).pushEntryToHistory("file:///android_asset/Html112688/other.html");
        final Bundle saved = new Bundle();
        first.onSaveInstanceState(saved);
        final Html112688 again = start(null, saved);
        assertEquals("file:///android_asset/Html112688/other.html", loaded(again));
    }

    @Test
    public void appLinksOpenTheAppsOwnScreens() throws Exception {
        final Html112688 activity = start();
        // Registers a viewer for market links so the store link found on the page can start an
        // activity.
        AudioScreens.addViewer(app, Intent.ACTION_VIEW, "market");
        final java.util.Scanner startPage = new java.util.Scanner(app.getAssets().open("Html112688/index.html"), "UTF-8");
        final java.util.List<String> targets = new java.util.ArrayList<>();
        for (String link; (link = startPage.findWithinHorizon("andromo://(\\w+)", 0)) != null; ) {
            targets.add(startPage.match().group(1));
            assertTrue(open(activity, link));
        }
        assertEquals(java.util.Arrays.asList("Audio451028", "Audio453500", "Audio454776", "Audio454794", "Market288986"), targets);
        // the last started comes first
        assertEquals("market://details?id=com.garlevel.qatami", shadowOf(activity).getNextStartedActivity().getDataString());
        // Index 4 is the store link read above; indexes 3 down to 0 come out in reverse of the
        // order they were opened, each naming its screen's class.
        for (int i = 3; i >= 0; i--) {
            assertEquals("com.garlevel.qatami." + targets.get(i), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // An andromo link naming this screen with a path reopens it, passing the path as the
        // navigation extra.
        assertTrue(open(activity, "andromo://Html112688/other.html"));
        final Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Html112688.class.getName(), page.getComponent().getClassName());
        assertEquals("/other.html", page.getStringExtra("com.garlevel.qatami.NAVIGATION_PAGE"));

        // An unknown screen name is still consumed, and the failure shows as a toast.
        assertTrue(open(activity, "andromo://NoSuchScreen"));
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void schemesGoToOtherAppsOrSayNoneCanOpenThem() {
        final Html112688 activity = start();
        AudioScreens.addViewer(app, Intent.ACTION_DIAL, "tel");
        AudioScreens.addViewer(app, Intent.ACTION_SENDTO, "smsto");
        assertTrue(open(activity, "tel://555-0100"));
        final Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // sms: becomes smsto:, and the body query moves into the sms_body extra.
        assertTrue(open(activity, "sms:5550100?body=hi"));
        final Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:5550100", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // No viewer is registered for these schemes, so each link is consumed and answered with
        // its own toast, and no activity is started.
        final String[][] unhandled = {
                {"mailto:a@example.com", "No email client is set up"},
                {"geo:0,0?q=here", "No app found to open this map location"},
                {"market://details?id=x", "No app found to open this store link"},
                {"vnd.youtube:abc", "No app found to open this link"}};
        for (final String[] link : unhandled) {
            assertTrue(open(activity, link[0]));
            assertEquals(link[1], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webLinksLoadInPlaceAndAboutBlankRepeatsTheLastLink() {
        final Html112688 activity = start();
        // A web link returns false so the WebView loads it, and the screen keeps it as the last
        // link.
        assertFalse(open(activity, "http://localhost/page.html"));
        assertTrue(open(activity, "about:blank"));
        assertEquals("http://localhost/page.html", loaded(activity));

        AudioScreens.addViewer(app, Intent.ACTION_DIAL, "tel");
        // After a tel: link, about:blank repeats that link and starts the dialer again.
        open(activity, "tel:123");
        // Discards the dialer start from the tel: link so the next read is the one about:blank
        // caused.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(open(activity, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // An empty URL is consumed by the screen too.
        assertTrue(open(activity, ""));
    }

    @Test
    public void downloadGoesToAViewerElseTheBrowser() {
        final Html112688 activity = start();
        // Only an http viewer is registered; the started intent carries the download URL with no
        // type, so the audio/mpeg type is not passed on.
        AudioScreens.addViewer(app, Intent.ACTION_VIEW, "http");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://localhost/a.mp3", "ua", "", "audio/mpeg", 10);
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost/a.mp3", browser.getDataString());
        assertNull(browser.getType());
    }

    @Test
    public void theShippedPageIsRefusedEveryLocationRequest() {
        // Records what the screen's chrome client answers to a location prompt; stays null until
        // invoke is called.
        final Answer answer = new Answer();
        shadowOf(start().webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", answer);
        assertEquals(Boolean.FALSE, answer.allowed);
    }

    /**
     * Callback that keeps only the allow flag it is given.
     */
    private static final class Answer implements GeolocationPermissions.Callback {
        Boolean allowed;

        @Override
        public void invoke(final String origin, final boolean allow, final boolean retain) {
            allowed = allow;
        }
    }

    @Test
    public void refreshReloadsAndShowsTheLoadingIndicator() {
        final Html112688 activity = start();
        // The refresh item lives on the screen's toolbar menu.
        final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        final WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // While a page loads, the refresh item shows its expanded action view as the loading
        // indicator; finishing the page collapses it.
        client.onPageStarted(activity.webView, START_PAGE, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(activity.webView, START_PAGE);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void backKeyWalksThePageHistoryFirst() {
        final Html112688 activity = start();
        // With history behind the current page, the back key goes back in the WebView, is reported
        // handled, and leaves the activity running.
        shadowOf(activity.webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
