/*
 * Opens the store listing named by the Market288986_sublink string resource, choosing the link
 * form according to which store UrlIntents reports. Each branch passes UrlIntents.openStoreLink a
 * primary link and a fallback link.
 */
package com.garlevel.qatami;

import android.content.Context;
import android.widget.Toast;

public class Market288986 {

    public void runIntent(final Context context) {
        final String baseLink = context.getApplicationContext().getResources().getString(R.string.Market288986_sublink);

        // The isAmazonStore branch uses only the package name extracted from the link, building an
        // app-scheme link plus a web fallback; when no package name is found, a toast is shown
        // instead.
        if (UrlIntents.isAmazonStore()) {
            final String packageName = UrlIntents.extractPackageName(baseLink);

            if (packageName.length() > 0) {
                // It's Amazon Appstore, try to open by package name
                UrlIntents.openStoreLink(context, "amzn://apps/android?p=" + packageName, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName);

            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (UrlIntents.isAlternativeStore()) {
            // Another store, resolve the link first
            final String link = UrlIntents.resolveStoreLink(context, baseLink);

            // An unresolved or empty link is dropped without a message.
            if (link != null && !link.equals("")) {
                UrlIntents.openStoreLink(context, link, link);
            }

        } else {
            // It's Google Play
            final StringBuilder webFallbackUrl = new StringBuilder();

            if (baseLink.startsWith("details?") || baseLink.startsWith("developer?")) {
                webFallbackUrl.append("http://play.google.com/store/apps/").append(baseLink);

            } else if (baseLink.startsWith("dev?")) {
                webFallbackUrl.append("https://play.google.com/store/apps/").append(baseLink);

            } else {
                webFallbackUrl.append("http://play.google.com/store/").append(baseLink);
            }

            UrlIntents.openStoreLink(context, "market://" + baseLink, webFallbackUrl.toString());
        }
    }

}
