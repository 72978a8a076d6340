package com.garlevel.qatami;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads theme values for the screens.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The theme resource that the manifest gives the activity (else the application's); 0 when
     * there is none.
     */
    public static int getThemeIndex(final Context context) {
        if (context instanceof Activity) {
            try {
                final int theme = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).theme;
                if (theme != 0) {
                    return theme;
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // falls back to the application's theme
            }
        }
        return context.getApplicationInfo().theme;
    }
}
