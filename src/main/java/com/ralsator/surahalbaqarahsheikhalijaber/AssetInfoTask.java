/*
 * Reads tags off the main thread as a TrackInfoTask, returning an AudioItem from the bundled file
 * or null when the retriever can't read it.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags through its asset file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can point into a larger
            // file that holds several assets.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // not a file the retriever can read: no tags
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and descriptor are always freed;
            // an IOException from close is dropped.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }
}
