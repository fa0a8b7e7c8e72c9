/*
 * Static helpers that read values from a context's theme. resolveResourceId follows attribute
 * references down to the resource they end at; the colour methods read one attribute through
 * obtainStyledAttributes and fall back to a given colour; createThemeWrapper gives a context whose
 * theme has the given theme applied over the base context's.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: the resource an attribute points at, colours, and a context themed with
 * a given theme overlay.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With references resolved, this is the id of the final resource; an attribute set to
            // a literal value has no resource and gives 0.
            return value.resourceId;
        }
        return 0;
    }

    public static int resolveColor(Context context, int attr) {
        // The fallback 0 is a fully transparent colour.
        return resolveColor(context, attr, 0);
    }

    public static Context createThemeWrapper(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        // The one-element attribute array puts the colour at index 0; defaultColor comes back when
        // the theme doesn't set the attribute.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        try {
            return typedArray.getColor(0, defaultColor);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            typedArray.recycle();
        }
    }
}
