/*
 * Receives a ShoutcastInfoTask result on the main thread and passes the item, with its status, to
 * the screen's showTrackInfo.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

/**
 * Shows the track info dialog with a live stream's status. A failed fetch records the stream in
 * lastBad7Html, so the screen doesn't fetch its page again, and shows the dialog without status.
 */
public class ShoutcastInfoCallback implements TrackInfoTask.Callback<ShoutcastMetadata> {

    private final Audio215164 activity;
    private final AudioItem item;

    public ShoutcastInfoCallback(Audio215164 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(ShoutcastMetadata metadata) {
        if (metadata == null) {
            // The uri is recorded, not the item, so any track with the same stream uri counts as
            // failed.
            activity.lastBad7Html = item.uri;
            metadata = ShoutcastMetadata.empty();
        }
        activity.showTrackInfo(item, metadata);
    }
}
