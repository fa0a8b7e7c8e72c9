/*
 * Holds the activity so this end of a track request can be queued and run later. Removing the
 * dialog and showing the toast must happen on the activity's UI thread.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.widget.Toast;

/** Ends a track info request that has no track: closes the progress dialog and says so. */
public class NoTrackSelectedRunnable implements Runnable {

    private final Audio215164 activity;

    public NoTrackSelectedRunnable(Audio215164 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio215164.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
