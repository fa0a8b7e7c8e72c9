/*
 * Holds one parsed status line, the listener counts, stream state, bitrate and song title, with a
 * shared empty instance for a status that couldn't be had.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

/**
 * A live stream's status from its Shoutcast /7.html page, whose body is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastMetadata {

    /**
     * The single instance empty() returns: every count is 0 and the song title is an empty string.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** 1 while the stream is online, 0 when it is down */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbps */
    public int bitrate;
    private String songTitle = "";

    /** The one object that stands for no metadata. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The page's status line parsed, or null when it isn't one. */
    public static ShoutcastMetadata parse(String html) {
        String text = html;
        // A page wrapped in HTML has its text between the body tags taken; a bare line, or tags
        // out of order, is parsed whole.
        int bodyStart = text.indexOf("<body>");
        int bodyEnd = text.indexOf("</body>");
        if (bodyStart >= 0 && bodyEnd > bodyStart) {
            text = text.substring(bodyStart + "<body>".length(), bodyEnd);
        }
        // the song title may itself hold commas
        String[] fields = text.trim().split(",", 7);
        // Fewer than seven fields, an empty page included, isn't a status line.
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
