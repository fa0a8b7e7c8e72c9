/*
 * Downloads one remote file per request on IntentService's worker thread. onHandleIntent checks
 * for cancellation, rejects non-2xx codes and listed MIME types, copies the body into a .tmp file
 * beside the target and renames it into place. Cancels are recorded on the main thread in
 * cancelTimes and polled by the copy loop through CopyListener, so a running download stops
 * between pieces. Each outcome goes out as a local broadcast that makeBroadcast builds from the
 * request's extras.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FileDownloader: downloads a remote file to a local path through a temporary file, one request
 * at a time, and broadcasts its progress. Every broadcast carries the extras of the request
 * (AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME...).
 */
public class FileDownloader extends IntentService {
    /**
     * Recorded in onStartCommand rather than on the worker thread; onHandleIntent ignores the
     * intent when it comes up in the queue.
     */
    public static final String ACTION_CANCEL = "com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.action.CANCEL";

    public static final String ACTION_DOWNLOADING = "com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_PROGRESS_BYTES = "com.ralsator.surahalbaqarahsheikhalijaber.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ralsator.surahalbaqarahsheikhalijaber.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralsator.surahalbaqarahsheikhalijaber.extra.UNACCEPTABLE_MIME_TYPES";

    // least time between two progress broadcasts
    private static final long PROGRESS_INTERVAL = 250;

    // time of the latest cancel request, by remote URI; a download requested before it is cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded at once, on the main thread, so that it reaches a download already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (from != null) {
                // Without a timestamp extra the cancel is dated now, which cancels every download
                // of this URI requested up to this moment, queued or running.
                cancelTimes.put(from, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request missing either the source URI or the target path is dropped without any
        // broadcast.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            return;
        }
        // A cancel sent while this request waited in the queue stops it before any connection is
        // made.
        if (isCancelled(intent, from)) {
            broadcast(intent, ACTION_CANCELLED);
            return;
        }
        broadcast(intent, ACTION_DOWNLOADING);

        // Writing to a sibling .tmp file keeps a partial download from ever appearing at the
        // target path; only a complete copy is renamed to it.
        File temp = new File(to + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status outside 200–299 is reported as an
            // error and nothing is written.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, getString(R.string.error_http_status, code, connection.getResponseMessage()));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Keeps only the media type, so "text/html; charset=UTF-8" becomes "text/html"
                // before it is looked up in the request's list.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.error_unacceptable_content_type, mimeType));
                    return;
                }
            }
            // -1 when the server sends no usable length; that value is passed on unchanged as
            // EXTRA_TOTAL_BYTES.
            long total = connection.getContentLength();
            long loaded;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                loaded = copy(in, out, new CopyListener() {
                    private long lastProgressTime;

                    @Override
                    public boolean onRead(long read) {
                        // Polled once per piece, so a cancel recorded on the main thread stops the
                        // copy within one buffer read.
                        if (isCancelled(intent, from)) {
                            return false;
                        }
                        long now = System.currentTimeMillis();
                        // At most one progress broadcast per 250 ms, however many pieces arrive in
                        // that time; lastProgressTime starts at 0, so the first piece always
                        // reports.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                            lastProgressTime = now;
                            broadcastProgress(intent, read, total);
                        }
                        return true;
                    }
                });
            } finally {
                out.close();
                in.close();
            }
            // -1 from copy means the listener stopped it; the partial temp file is removed and a
            // cancel, not an error, is broadcast.
            if (loaded < 0) {
                temp.delete();
                broadcast(intent, ACTION_CANCELLED);
                return;
            }
            // A final progress broadcast with the exact byte count, since the throttled ones may
            // have skipped the last pieces.
            broadcastProgress(intent, loaded, total);
            File file = new File(to);
            // renameTo returns false instead of throwing, so the failure is turned into an
            // IOException to share the cleanup and error broadcast below.
            if (!temp.renameTo(file)) {
                throw new IOException(getString(R.string.error_unable_to_save_file, to));
            }
            broadcast(intent, ACTION_DOWNLOADED);
        } catch (IOException e) {
            // Any I/O failure, the rename included, removes the partial temp file and reports the
            // exception text.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // whether a cancel request came after the download was requested
    private boolean isCancelled(Intent request, String from) {
        Long cancelTime = cancelTimes.get(from);
        // A request without a timestamp counts as sent at 0, so any recorded cancel for its URI
        // stops it; a cancel at 1000 stops requests stamped 900 or 1000, but not 1100.
        return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    /**
     * told of each piece that copy has read, before it is written
     */
    interface CopyListener {
        /**
         * @param read the bytes read so far, this piece included
         * @return false to stop the copy before this piece
         */
        boolean onRead(long read);
    }

    /**
     * copies in to out to the end of in, closing neither
     * @param listener may be null
     * @return the bytes copied, or -1 when the listener stopped the copy
     */
    static long copy(InputStream in, OutputStream out, CopyListener listener) throws IOException {
        // Reads in 8 KB pieces; the listener sees the running total before each piece is written,
        // so a stopped copy never writes that piece.
        byte[] buffer = new byte[8192];
        long read = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            read += count;
            if (listener != null && !listener.onRead(read)) {
                return -1;
            }
            out.write(buffer, 0, count);
        }
        return read;
    }

    // a result broadcast that carries the extras of the request
    static Intent makeBroadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, such as its URIs and timestamp, so receivers can tell
        // which download a broadcast belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(makeBroadcast(request, action));
    }

    private void broadcastProgress(Intent request, long loaded, long total) {
        Intent intent = makeBroadcast(request, ACTION_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, loaded);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = makeBroadcast(request, ACTION_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
