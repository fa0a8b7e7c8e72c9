package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store (the provider of MediaStore.AUTHORITY), which the test
 * host lacks: SetRingtoneService deletes the old entry of a copied track and inserts its new one,
 * and RingtoneManager asks the entry's type before it makes it the default sound. It keeps the
 * type of each entry added, nothing else. The app's manifest does not declare it; the start
 * runner's host (RunApp) registers it.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<String, String> types = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri entry = ContentUris.withAppendedId(uri, types.size() + 1);
        types.put(entry.getPath(), values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        return entry;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getPath());
    }

    /**
     * Removes nothing and always reports 0 rows, unlike the device's media store, which deletes
     * matching entries.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always gives null, where the device's provider returns a cursor.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
