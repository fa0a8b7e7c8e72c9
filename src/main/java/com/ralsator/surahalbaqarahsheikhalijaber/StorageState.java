/*
 * Answers from Environment's current external storage state, read afresh on every call, whether
 * shared storage can be read (mounted, or mounted read-only) or written (mounted only).
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.os.Environment;

/** Whether the shared (external) storage can be read and written. */
public final class StorageState {

    private StorageState() {
    }

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
