/*
 * Static helpers that read the app's theme from the application info and look up the app name
 * through a context wrapped in a chosen theme.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;

/** The app's theme and name. */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app name as the given theme's resources read it. */
    public static String getAppName(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId).getString(R.string.app_name);
    }
}
