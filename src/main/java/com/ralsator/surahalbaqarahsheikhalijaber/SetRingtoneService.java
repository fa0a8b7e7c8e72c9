/*
 * An IntentService that handles one request at a time off the main thread, taking the track, its
 * audio folder and the sound type from the intent extras. onHandleIntent runs three steps in
 * order: copyTrack opens the track through openTrack and writes it to the sound type's public
 * folder, addToMediaStore registers that file and returns its content uri, and RingtoneManager
 * makes that uri the default for the type. Whatever happens, the caller learns the outcome from
 * exactly one local broadcast.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (bundled, a raw resource, local or remote) to the shared storage folder of the
 * sound type, enters it in the media store and makes it the default ringtone, notification or
 * alarm sound. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix keeps these extra and action names apart from any other component's names.
     */
    private static final String PREFIX = "com.ralsator.surahalbaqarahsheikhalijaber.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type makes the track the ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // A failed copy, a rejected media store entry, a missing item or any other runtime failure
        // in the three steps all end in ERROR; RINGTONE_SET is sent only when every step returned.
        try {
            File file = copyTrack(item, folder, ringtoneType);
            Uri soundUri = addToMediaStore(file, item.title, ringtoneType);
            // The steps can't be reordered: the default needs the uri the media store gave, and
            // that entry needs the copied file's path.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
        }
        // LocalBroadcastManager delivers the result only to receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        // TYPE_RINGTONE goes to Ringtones, TYPE_NOTIFICATION to Notifications, and every other
        // value, TYPE_ALARM included, to Alarms.
        File directory = Environment.getExternalStoragePublicDirectory(
                ringtoneType == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                        : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_ALARMS);
        // An existing folder is used as is; the copy fails only when the folder is missing and
        // mkdirs can't make it.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // The copy takes the last segment of the item's uri as its name, e.g. recitation_3.wav for
        // a uri ending in /recitation_3.wav; a file of that name already in the folder is
        // overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(directory, name);
        // The nested finally blocks close the output before the input, and still close the input
        // when the output file can't be opened.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                FileDownloader.copy(in, out, null);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * The checks run in order asset, raw resource, local file; anything else is opened as a URL,
     * and the folder is used only to locate an asset.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        if (item.isResource()) {
            return getResources().openRawResource(item.getResourceId(this));
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /** The file's media store entry, made anew so it carries this sound type. */
    private Uri addToMediaStore(File file, String title, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An item without a title shows in the sound pickers under its file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && !title.isEmpty() ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, the one for the chosen type, and IS_MUSIC is
        // false for every sound set here.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A delete that matches no row changes nothing, so a file set for the first time takes the
        // same path as one set again.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        // A null insert becomes an IOException, so onHandleIntent reports ERROR rather than
        // setting a null default.
        if (soundUri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return soundUri;
    }
}
