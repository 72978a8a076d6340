// Stand-in for the ad service: it loads no ad and leaves the ad container empty.
package com.garlevel.qatami;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void onActivityRestart() {
    }
}
