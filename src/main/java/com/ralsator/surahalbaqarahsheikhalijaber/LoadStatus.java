/*
 * Grouped by phase (loading, expanding, saving), each with an in-progress value, a result and an
 * error; only loading and expanding have a cancelled value.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

// Status of a playlist manager, stored in its shared preferences and sent with its broadcasts.
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
