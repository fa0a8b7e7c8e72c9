package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens call it where ads would load, refresh and stop. It
 * loads no ads and leaves the ad layouts empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout anchor) {
    }

    public static void loadContentAd(Activity activity, LinearLayout anchor) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
