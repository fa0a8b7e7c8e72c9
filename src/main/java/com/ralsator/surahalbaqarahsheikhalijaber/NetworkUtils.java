/*
 * Static checks that need no Context from their callers. The context comes from the running
 * application, found by reflection, and is used to reach the connectivity service. The storage
 * check is handed to StorageState.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetworkUtils: checks of the network and the storage that downloads need
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return whether the device has a connected network
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give null, and with no active network the info is null; both count
        // as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return whether the external storage is mounted for reading and writing
     */
    public static boolean isStorageAvailable() {
        return StorageState.isWritable();
    }

    /**
     * The callers of these checks hand in no context; the running application is the process's
     * own, which android.app.ActivityThread gives (a framework method outside the public SDK).
     * @return the application context of this process
     */
    static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A failed reflective lookup becomes an unchecked exception, so isConnected throws
            // rather than returning false.
            throw new IllegalStateException(e);
        }
    }
}
