/*
 * Keeps the screen and the failed item until run; removeDialog and Toast need the main thread, so
 * whoever runs it must run it there.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.widget.Toast;

/** Ends a track info fetch whose bundled file is missing: closes the progress dialog and says so. */
public class AssetErrorRunnable implements Runnable {

    private final Audio215164 activity;
    private final AudioItem item;

    public AssetErrorRunnable(Audio215164 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio215164.DIALOG_GETTING_TRACK_INFO);
        // The item's uri fills the message's placeholder.
        Toast.makeText(activity, activity.getString(R.string.track_file_missing, item.uri), Toast.LENGTH_LONG).show();
    }
}
