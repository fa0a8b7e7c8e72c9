/*
 * Receives a StreamInfoTask result on the main thread, merges the tags it read into the track the
 * dialog is for, and then shows the info dialog.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.text.TextUtils;

/**
 * Takes the tags an info task read into the track (a title only where the track has none) and
 * shows the track info dialog.
 */
public class TrackInfoCallback implements TrackInfoTask.Callback<AudioItem> {

    private final Audio215164 activity;
    private final AudioItem item;

    public TrackInfoCallback(Audio215164 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** metadata is null when the file could not be read. */
    @Override
    public void onResult(AudioItem metadata) {
        // With null, the item keeps what it had and the dialog still opens.
        if (metadata != null) {
            // A track's own title wins over the file's tag, while artist, album and year are
            // replaced by any non-empty tag; an empty tag never clears a value.
            if (TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(metadata.title)) {
                item.title = metadata.title;
            }
            if (!TextUtils.isEmpty(metadata.artist)) {
                item.artist = metadata.artist;
            }
            if (!TextUtils.isEmpty(metadata.album)) {
                item.album = metadata.album;
            }
            if (!TextUtils.isEmpty(metadata.year)) {
                item.year = metadata.year;
            }
        }
        // This track's dialog gets null where ShoutcastInfoCallback passes stream status.
        activity.showTrackInfo(item, null);
    }
}
