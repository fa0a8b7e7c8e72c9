/*
 * Deletes the given paths on an AsyncTask worker thread and passes one combined result to the
 * listener on the main thread.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.os.AsyncTask;

import java.io.File;

/**
 * FileDeleteTask: deletes files off the main thread and reports the result to its listener
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * listener told on the main thread whether every file was deleted
     */
    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; one failed delete,
            // such as a missing file, makes the whole result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleteResult(deleted);
        }
    }
}
