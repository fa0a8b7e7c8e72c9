/*
 * An AsyncTask whose background step opens a track through MediaMetadataRetriever and reads its
 * tags with TrackInfoTask.readMetadata, for a TrackInfoCallback to merge into the track.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote or local track from its uri. */
public class StreamInfoTask extends TrackInfoTask<String, AudioItem> {

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web uris go through the overload that takes request headers, here none; anything
            // else is handed over as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // unreachable or unreadable: no tags
            return null;
        } finally {
            // release runs even after a failed open, and an IOException from it is dropped because
            // the tags, if any, were already read.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
