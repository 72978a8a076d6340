package com.garlevel.qatami;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads theme values for the screens.
 */
public final class ThemeUtils {

    /** What getStyledAttributes reads from a style, in the order the framework requires (by id). */
    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute; 0 when the theme has none. */
    public static int getThemeColor(final Context context, final int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (e.g. a style) the context's theme gives the attribute; 0 when absent. */
    public static int getThemeResourceId(final Context context, final int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The text colours of a style such as a toolbar theme, for one call of getContrastColor or
     * getSecondaryTextColor (which release it).
     */
    public static TypedArray getStyledAttributes(final Context context, final int styleRes) {
        return context.obtainStyledAttributes(styleRes, TEXT_COLORS);
    }

    /** The style's primary text colour, which stands out on its background; white when unset. */
    public static int getContrastColor(final TypedArray style) {
        try {
            return style.getColor(0, Color.WHITE);
        } finally {
            style.recycle();
        }
    }

    /**
     * The style's secondary text colour, for controls that are off; without one, activeColor at
     * half its opacity.
     */
    public static int getSecondaryTextColor(final TypedArray style, final int activeColor) {
        try {
            final int faded = (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
            return style.getColor(1, faded);
        } finally {
            style.recycle();
        }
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
