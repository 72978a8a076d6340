package com.garlevel.qatami;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents for links: the app's own screens, other apps, the browser and the app stores.
 */
public final class UrlIntents {

    static final String STORE_GOOGLE_PLAY = "google";
    static final String STORE_AMAZON = "amazon";
    static final String STORE_ALTERNATIVE = "alternative";

    /** The store this build is published in. */
    static String store = STORE_GOOGLE_PLAY;

    private UrlIntents() {
    }

    public static boolean isAmazonStore() {
        return STORE_AMAZON.equals(store);
    }

    public static boolean isAlternativeStore() {
        return STORE_ALTERNATIVE.equals(store);
    }

    /** "details?id=pkg&x=1", with or without a store prefix, gives "pkg"; any other link "". */
    public static String extractPackageName(final String link) {
        final int details = link.indexOf("details?");
        if (details < 0) {
            return "";
        }
        final String packageName = Uri.parse("store://" + link.substring(details)).getQueryParameter("id");
        return packageName == null ? "" : packageName;
    }

    /** The alternative store answers market links to an app's details; it has no other pages. */
    public static String resolveStoreLink(final Context context, final String baseLink) {
        final String packageName = extractPackageName(baseLink);
        return packageName.length() > 0 ? "market://details?id=" + packageName : null;
    }

    /** Opens the store app's link, else the web link, else says that nothing can open it. */
    public static void openStoreLink(final Context context, final String appUri, final String webFallbackUrl) {
        try {
            context.startActivity(viewIntent(context, appUri));
        } catch (final ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, webFallbackUrl));
            } catch (final ActivityNotFoundException ignored) {
                Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openInBrowser(final Context context, final String url) {
        context.startActivity(viewIntent(context, url));
    }

    /** sms:number?body=text and smsto: links become a message to send, with the body filled in. */
    public static Intent createSmsIntent(final Uri uri, final String scheme) {
        final String part = uri.getSchemeSpecificPart();
        final int query = part.indexOf('?');
        final String number = query < 0 ? part : part.substring(0, query);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        if (query >= 0) {
            final String body = Uri.parse("sms://x" + part.substring(query)).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Opens the screen an app link names: its host is a class of this package, an activity
     * (started, with the link's path as its navigation page) or the store link, which is run.
     * False when the link names nothing that can be opened.
     */
    public static boolean openAppLink(final Context context, final Uri uri) {
        try {
            final Class<?> target = Class.forName(UrlIntents.class.getPackage().getName() + "." + uri.getHost());
            if (Activity.class.isAssignableFrom(target)) {
                final Intent intent = new Intent(context, target);
                final String path = uri.getPath();
                if (path != null && path.length() > 1) {
                    intent.putExtra("com.garlevel.qatami.NAVIGATION_PAGE", path);
                }
                context.startActivity(intent);
            } else if (target == Market288986.class) {
                new Market288986().runIntent(context);
            } else {
                return false;
            }
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    private static Intent viewIntent(final Context context, final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
