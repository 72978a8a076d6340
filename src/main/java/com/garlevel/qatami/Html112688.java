/*
 * Shows bundled HTML pages from the app's asset folder in a WebView inside an AndromoActivity, and
 * sends special links out to other apps. onCreate configures the WebView and attaches
 * PageWebViewClient, which handles link routing and loading state, and ChromeClient, which handles
 * database quota and geolocation prompts. It then loads a navigation page, the saved state or the
 * start page. PageWebViewClient decides for each URL whether the WebView loads it or an Intent is
 * fired, and keeps lastUrl so it can recover from about:blank. Geolocation prompts wait in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers them, while
 * loading and refreshItem tie page progress to the toolbar refresh action.
 */
package com.garlevel.qatami;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Html112688 extends AndromoActivity {

    /**
     * Matched in onRequestPermissionsResult to tell the location request apart from requests the
     * superclass handles.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both location permissions are requested together, and the grant check below requires every
     * returned entry to be granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    WebView webView;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeUtils.
     */
    int themeIndex = -1;

    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so every use checks for null
     * first.
     */
    MenuItem refreshItem;

    private int lastState = -1;

    /**
     * When true, links not judged internal go to an outside browser, and sms/smsto links skip
     * openIntentUri and take that external branch instead.
     */
    private boolean externalLinksEnabled = false;

    /**
     * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu show the indicator
     * again if the menu is built while a page is loading.
     */
    private boolean loading = false;

    /**
     * Starts false and nothing in this class sets it, so onCreate leaves WebView geolocation off
     * and ChromeClient denies every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while the rationale dialog or the runtime
     * permission request is open; onRequestPermissionsResult answers it and clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Accepts only URIs whose path starts with android_asset/Html112688 and has no ".." segment.
     * For example, /android_asset/Html112688/a/b.html passes, while
     * /android_asset/Html112688/../x.html fails.
     */
    private static boolean isInsideAssetFolder(final Uri uri) {
        final List<String> segments = uri.getPathSegments();

        // A path needs at least two segments to hold both required prefix segments; the null check
        // guards getPathSegments.
        if (segments == null || segments.size() < 2
                || !"android_asset".equals(segments.get(0)) || !"Html112688".equals(segments.get(1))) {
            return false;
        }

        // Any ".." segment rejects the URI, even one that would stay inside the folder once
        // resolved.
        for (final String segment : segments) {
            if ("..".equals(segment)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. It does nothing when
     * webView is null or the method can't be found or accessed, and an exception thrown inside the
     * method is swallowed as well.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignored
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Ignored
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {

        /**
         * Records the URI in lastUrl before launching, so a later about:blank navigation can
         * replay it. Any failure shows errorMessageId as a toast, where 0 means no toast, and
         * returns false.
         */
        private boolean startIntent(final String action, final Uri uri, final int errorMessageId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            } catch (final Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like startIntent, but builds the Intent with UrlIntents.createSmsIntent using the
         * original scheme, and a failure always shows the no-app toast.
         */
        private boolean openIntentUri(final Uri uri, final String uriScheme) {
            lastUrl = uri.toString();

            try {
                final Intent intent = UrlIntents.createSmsIntent(uri, uriScheme);
                startActivity(intent);
                return true;

            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Last URL this client handled or let load; read when an about:blank navigation arrives.
         */
        private String lastUrl = "";

        /**
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * The first matching branch wins, in this order: app links, fixed schemes, the
         * external-link policy, the asset webkit URL, the about:blank recovery, and finally
         * ordinary loading.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // App links are consumed even when opening fails; the toast reports the failure.
            if (UrlChecks.isAppLink(uri)) {
                if (!UrlIntents.openAppLink(Html112688.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links go to the dialer whatever externalLinksEnabled says; the URI passes
                // through UrlChecks.normalizeTelUri and then UrlParser.normalize.
                startIntent(Intent.ACTION_DIAL, UrlParser.normalize(UrlChecks.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto links reach this branch only while external links are off.
                openIntentUri(UrlParser.normalize(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each open with ACTION_VIEW and show their
                // own toast when no app handles them; the navigation is consumed whether or not
                // startIntent succeeds.
                startIntent(Intent.ACTION_VIEW, UrlParser.normalize(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UrlParser.normalize(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UrlParser.normalize(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UrlParser.normalize(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (externalLinksEnabled) {
                // Set to null before any step that may throw, so the catch can tell whether fixUrl
                // had already succeeded.
                Uri fixedUrl = null;

                try {
                    // Internal links stay in the WebView; every other link is fixed by
                    // UrlParser.fixUrl and handed to an outside browser.
                    if (UrlChecks.isInternalLink(uri)) {
                        // Let it load inside the web view
                        lastUrl = urlString;
                        return false;
                    } else {
                        fixedUrl = UrlParser.fixUrl(uri);
                        lastUrl = fixedUrl.toString();

                        try {
                            // Open it in external browser
                            UrlIntents.openInBrowser(view.getContext(), lastUrl);

                        } catch (final ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        // Consumed even when no browser was found, so the WebView does not load
                        // the external page itself.
                        return true;
                    }

                } catch (final Exception e) {
                    // Any other failure still consumes the link. The toast and lastUrl use the
                    // fixed URL when fixUrl had got that far, and the original URI otherwise.
                    if (UrlChecks.isInternalLink(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatDisplayUrl(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();

                    } else {
                        if (fixedUrl != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(fixedUrl)), Toast.LENGTH_SHORT).show();
                            lastUrl = fixedUrl.toString();
                            return true;

                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }

                    lastUrl = urlString;
                    return true;
                }
            }

            // The asset webkit URL always loads in the WebView and does not update lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // On about:blank, if lastUrl had one of the listed schemes, handleUrl runs again on
            // it; for example, a lastUrl of tel:123 reopens the dialer. Otherwise the last page is
            // reloaded in place of the blank one.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                final Uri lastUri = Uri.parse(lastUrl);
                boolean handled = false;

                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();

                    handled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (handled) {
                    handleUrl(view, lastUri);
                    return true;

                } else {
                    // Reload the last page instead
                    view.loadUrl(lastUrl);

                    return true;
                }
            }

            // Ordinary URLs load in the WebView and become the new lastUrl.
            lastUrl = urlString;
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // API 24+ overload; shares handleUrl with the string overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is consumed without loading anything and is stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            loading = true;
            // Expands the refresh action view as a loading indicator; onPageFinished collapses it.
            showLoadingIndicator();
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {

        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(final WebView webView, final String url) {
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes cookies to persistent storage after each page finishes loading.
            CookieSyncManager.getInstance().sync();
        }

    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate: for example, an estimated 1 MB gets a 2 MB quota,
            // so the database can grow without a prompt.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The answer's retain flag is always false, so no decision is remembered by the
            // WebView. When both permissions are already held, the origin is allowed at once;
            // otherwise the callback waits in the pending fields.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html112688.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html112688.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We have the permission to use location
                    callback.invoke(origin, true, false);

                } else {
                    // Ask for permission
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When a rationale is due, a dialog explains why location is needed first. OK
                    // starts the permission request, whose result arrives in
                    // onRequestPermissionsResult; Cancel or dismissing the dialog denies the
                    // origin directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html112688.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html112688.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int code) {
                                switch (code) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html112688.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;

                                    case AlertDialog.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(Html112688.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialogInterface) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();

                    } else {
                        // No explanation needed, we can request the permission.

                        ActivityCompat.requestPermissions(Html112688.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    }
                }

            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Called from both onPageStarted and onCreateOptionsMenu, so the indicator appears whichever
     * of the two happens second.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html112688_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "SetWebarchiveEnabled" })
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // themeIndex is -1 on a new instance, so the theme index is looked up here.
        if (themeIndex == -1) {
            themeIndex = ThemeUtils.getThemeIndex(this);
        }

        setToolbarTitle(R.string.Html112688_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // WebView geolocation is turned on only under the same flag ChromeClient checks.
        if (geolocationEnabled) {
            final WebSettings webSettings = webView.getSettings();
            webSettings.setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under this app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party cookie settings exist only from Lollipop onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable mixed content mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom is on but the on-screen buttons are hidden, and pages
        // use their viewport width, zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to an app that can view them, falling back to the browser
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // Opens the download as a VIEW intent typed with the server's MIME type; when no
                // app handles that type, the URL goes to the browser.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html112688.this.startActivity(intent);

                } catch (final ActivityNotFoundException e) {
                    UrlIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Precedence: a non-empty NAVIGATION_PAGE extra comes first, then the saved WebView state,
        // then the start page resource.
        String navigationPath = "";

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // getStringExtra returns null when the extra is absent; the check below treats null
            // like an empty path.
            navigationPath = launchIntent.getStringExtra("com.garlevel.qatami.NAVIGATION_PAGE");
        }

        if (navigationPath == null || navigationPath.equals("")) {
            if (savedInstanceState != null) {
                // Restore from saved state
                webView.restoreState(savedInstanceState);

            } else {
                // This is a main activity
                // Load the start page
                webView.loadUrl(getString(R.string.Html112688_webview_content));
            }

        } else {
            // Coming from a navigation link
            final String navigationUrl = "file:///android_asset/Html112688" + navigationPath;

            if (isInsideAssetFolder(Uri.parse(navigationUrl))) {
                webView.loadUrl(navigationUrl);

            } else {
                // Load the start page
                webView.loadUrl(getString(R.string.Html112688_webview_content));
            }
        }

        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadContentAd(Html112688.this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Cached for the loading indicator; the menu may be built after a page has already started
        // loading, hence the loading check below.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(Html112688.this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is no
        // history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // A reload restarts loading, so onPageStarted shows the indicator again.
                    webView.reload();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing while the activity is not in front; onResume
        // reverses both.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The location permission counts as granted only when the results are non-empty and every
        // entry is granted; an empty result array denies. Other request codes, or results with no
        // pending prompt, go to the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;

            if (grantResults.length > 0) {
                granted = true;

                for (final int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

            // Clearing both fields makes a later duplicate result skip this branch instead of
            // answering the old callback again.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when no navigation extra is given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds webView1 and contentAdLayout, both looked up by id in
        // onCreate.
        setContentView(R.layout.webview_main);
    }

}
