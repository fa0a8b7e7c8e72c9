/*
 * Reads the string array from resources afresh on each call and checks the index, so a negative or
 * too-large index gives an empty name instead of an exception.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;

/** The top-level screens (R.array.activity_000_classes) by their place in that list. */
public final class ParentActivities {

    private ParentActivities() {
    }

    /** The class name of the top-level screen at index, or "" when there is none. */
    public static String getName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < classNames.length ? classNames[index] : "";
    }
}
