/*
 * An AsyncTask whose background step builds the status page address from the stream uri, reads the
 * whole page into memory and hands the text to ShoutcastMetadata.parse. Its null or parsed result
 * reaches a ShoutcastInfoCallback through TrackInfoTask.onPostExecute.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, /7.html on the stream's host, and parses it.
 * The result is null when the page can't be had or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    public ShoutcastInfoTask(ShoutcastInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // a Shoutcast server answers /7.html with the status line only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 counts as no page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The listener answers false once the task has been cancelled.
                FileDownloader.copy(in, body, new FileDownloader.CopyListener() {
                    @Override
                    public boolean onRead(long read) {
                        return !isCancelled();
                    }
                });
                in.close();
                // A body that isn't a status line also ends as null, through parse.
                return ShoutcastMetadata.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
