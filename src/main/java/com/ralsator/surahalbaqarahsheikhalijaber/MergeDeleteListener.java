package com.ralsator.surahalbaqarahsheikhalijaber;

// listener for the deletion of a cache file merged by loadAndMerge
final class MergeDeleteListener implements FileDeleteTask.FileDeleteListener {
    MergeDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }
    final AudioCacheService service;
    final String path;
    /**
     * The deletion result is ignored. A failed deletion leaves the file, but markNotFound already
     * keeps it from being merged again.
     */
    @Override
    public final void onDeleteResult(boolean deleted) {
        // nothing to do after the deletion
    }
}
