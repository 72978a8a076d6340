package com.garlevel.qatami;

import android.net.Uri;

/**
 * Tests and display forms of the links that the web page screen handles.
 */
public final class UrlChecks {

    /** The scheme of links to the app's own screens: APP_LINK_SCHEME://SimpleClassName[/page]. */
    static final String APP_LINK_SCHEME = "andromo";

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UrlChecks() {
    }

    public static boolean isAppLink(final Uri uri) {
        return APP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** A link that stays in the web view: a page of the app's own assets. */
    public static boolean isInternalLink(final Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null && uri.getPath().startsWith("/android_asset/");
    }

    /** The link without its scheme, as a person reads it: example.com/page. */
    public static String getDisplayUrl(final Uri uri) {
        final String url = uri.toString();
        final int start = url.indexOf("://");
        return start >= 0 ? url.substring(start + 3) : url;
    }

    /** Shortens a display url for a toast. */
    public static String formatDisplayUrl(final String displayUrl) {
        return displayUrl.length() <= MAX_DISPLAY_LENGTH ? displayUrl : displayUrl.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** tel://+1 555-0100 becomes tel:+15550100. */
    public static Uri normalizeTelUri(final Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number.replaceAll("[\\s\\-().]", ""), null);
    }
}
