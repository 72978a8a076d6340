package com.garlevel.qatami;

import android.content.Context;

/**
 * The app's name for texts such as "listening to %1$s".
 */
public final class AppTextUtils {

    private AppTextUtils() {
    }

    /** The string resource of the app's label, -1 when the label is not a resource. */
    public static int getNameResource(final Context context) {
        final int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : -1;
    }

    /** The app's name from nameRes, or from the package manager while nameRes is -1. */
    public static String getAppTitle(final Context context, final int nameRes) {
        if (nameRes != -1) {
            return context.getString(nameRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
