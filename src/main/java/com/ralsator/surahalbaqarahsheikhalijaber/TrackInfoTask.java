/*
 * The base of the screen's track info tasks: a subclass reads one track in doInBackground, and the
 * result goes to the callback given at construction, on the main thread, through onPostExecute.
 * readMetadata is shared by the tasks that read tags through MediaMetadataRetriever.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background fetch of what the track info dialog shows about one track. Its callback takes the
 * result on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback<Result> {
        void onResult(Result result);
    }

    private final Callback<Result> callback;

    protected TrackInfoTask(Callback<Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        // AsyncTask calls onCancelled instead of this after a cancel, which is why a cancelled
        // task reports nothing.
        callback.onResult(result);
    }

    /** The title, artist, album and year the retriever found in the file, as an item without type or uri. */
    static AudioItem readMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks, so any of the four fields can be
        // null.
        AudioItem metadata = new AudioItem(null, null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
