package com.garlevel.qatami;

import android.net.Uri;

/**
 * Cleans links before they are handed to other apps.
 */
public final class UrlParser {

    private UrlParser() {
    }

    /**
     * The link with surrounding white space removed. The flags name the kind of link the caller
     * hands on; the cleaning is the same for each.
     */
    public static Uri normalize(final Uri uri, final int flags) {
        return Uri.parse(uri.toString().trim());
    }

    /** A link for the browser: one without a scheme is taken as http. */
    public static Uri fixUrl(final Uri uri) {
        final String url = uri.toString().trim();
        return uri.getScheme() == null ? Uri.parse("http://" + url) : Uri.parse(url);
    }
}
