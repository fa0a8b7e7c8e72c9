/*
 * Holds a screen's tracks in a list with a current index (-1 for none) and steps through them in a
 * play order that is either 0..n-1 or a kept shuffled permutation. next and previous move the
 * index along that order, following the repeat mode. The nested Builder makes a playlist straight
 * from resource string arrays, PlaylistExpander makes one after fetching podcast feeds over HTTP,
 * and PlaylistLoader saves one to private storage as JSON and restores it. Only playerState and
 * the loader and expander states are volatile; the other fields are plain public fields.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the play order. The id is the playlist's path,
 * such as "Audio215164/playlist_0": its bundled tracks are assets under that folder, and its first
 * segment names the owner screen.
 */
public class Playlist {

    /**
     * OFF stops at either end; ONE_TRACK repeats the current track only when it finishes on its
     * own; ALL_TRACKS wraps at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { NONE, AUTOMATIC }

    // MANUAL: the user asked for the next track; AUTOMATIC: the current track has finished.
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public final String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String link;
    public String cover;
    /**
     * Starts as the id, so by default the assets folder is the playlist path.
     */
    public String audioFolder;
    public String ownerClassName;
    public String ownerName;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices used under SHUFFLE; null until first needed, and rebuilt once
     * its size no longer matches the items.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.NONE;
    /**
     * Volatile so a write on one thread is seen by reads on others; it is not saved to JSON.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex does not check the range, so reads go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.audioFolder = id;
        // A null id leaves ownerName and ownerClassName null. For example,
        // "Audio215164/playlist_0" gives ownerName "Audio215164" and ownerClassName
        // "com.ralsator.surahalbaqarahsheikhalijaber.Audio215164"; an id with no slash is used
        // whole.
        if (id != null) {
            int slash = id.indexOf('/');
            ownerName = slash >= 0 ? id.substring(0, slash) : id;
            ownerClassName = Playlist.class.getPackage().getName() + "." + ownerName;
        }
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Takes any value; an out-of-range one makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // Index of the first item that is the same track, or -1
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.isSameAs decides sameness; with duplicates the lowest index wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first item
            // that has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the order starts again under ALL_TRACKS. Returns false, leaving the index as it
     * is, when there is no next track.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track stays current and counts as a move, so the caller plays
        // it again; a manual next still advances.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // A current index missing from the order, such as -1, gives indexOf -1 and so position 0,
        // the first track. With three tracks in sequence, current 2 gives position 3: under
        // ALL_TRACKS it wraps to 0, otherwise next returns false.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    // Moves to the previous track in play order; before the first only under ALL_TRACKS (to the last).
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With current -1 the position is -2, so without ALL_TRACKS previous fails, and with it
        // previous jumps to the last track in order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    // A new random play order that starts with the current track.
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle uses its own default random source, so each call gives a new order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes that value, not the element at that position. The current
            // track is then put first, so a new shuffle does not jump away from it: with current
            // 2, a shuffled [1,2,0] becomes [2,1,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is checked by size alone: a missing one, or one built before items were
            // added or removed, is rebuilt, but one of the right size from other tracks is kept.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // Returns the stored list itself, which next and previous only read.
            return shuffleOrder;
        }
        // The sequential order is built fresh on every call, so each next or previous costs time
        // linear in the track count.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    // Drops a current index outside the items and a shuffle order that no longer fits them.
    public void validate() {
        // For example, current 5 with three items becomes -1, so the following next starts at the
        // first track.
        if (!isValidIndex(currentIndex)) {
            currentIndex = -1;
        }
        if (shuffleOrder != null && shuffleOrder.size() != items.size()) {
            shuffleOrder = null;
        }
    }

    // The same playlist: same id, whatever its tracks
    public boolean isSameAs(Playlist other) {
        // Two null ids also count as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    // The same object, or the same playlist with the same tracks in the same order on the same
    // current track: nothing to carry over from one to the other
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap differences are checked first: id, count, current index. Titles, modes and
        // shuffle order are not compared.
        if (!isSameAs(other) || other.items.size() != items.size() || other.getCurrentIndex() != getCurrentIndex()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    // True if one of the tracks named by the arrays is a feed to be expanded into its episodes.
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array. An empty file entry is skipped; an unknown type name makes
        // Enum.valueOf throw IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (!TextUtils.isEmpty(files[i]) && AudioItem.Type.valueOf(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem newItem(String type, String file, String title, String description) {
        // Type.valueOf throws on an unknown name, so one bad type entry fails the whole build.
        AudioItem item = new AudioItem(AudioItem.Type.valueOf(type), file, title);
        item.description = description;
        return item;
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so unset fields are absent
     * from the file. The current index, shuffle order and player state are not written, so a
     * restored playlist starts with no current track.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("album", album);
        json.put("artist", artist);
        json.put("genre", genre);
        json.put("link", link);
        json.put("cover", cover);
        json.put("audioFolder", audioFolder);
        json.put("ownerClassName", ownerClassName);
        json.put("ownerName", ownerName);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("expandMode", expandMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("type", item.type.name());
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("description", item.description);
            track.put("publishDate", item.publishDate);
            track.put("duration", item.duration);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static String optString(JSONObject json, String name) {
        // optString alone would turn an absent or JSON-null value into the empty string; isNull
        // catches both, so null fields read back as null.
        return json.isNull(name) ? null : json.optString(name);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // id, the three modes, items and each track's type are required: getString and
        // getJSONArray throw JSONException when they are missing.
        Playlist playlist = new Playlist(json.getString("id"), optString(json, "title"));
        playlist.description = optString(json, "description");
        playlist.album = optString(json, "album");
        playlist.artist = optString(json, "artist");
        playlist.genre = optString(json, "genre");
        playlist.link = optString(json, "link");
        playlist.cover = optString(json, "cover");
        playlist.audioFolder = optString(json, "audioFolder");
        // These replace what the constructor derived from the id with the saved values, nulls
        // included.
        playlist.ownerClassName = optString(json, "ownerClassName");
        playlist.ownerName = optString(json, "ownerName");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = newItem(track.getString("type"), optString(track, "uri"), optString(track, "title"),
                    optString(track, "description"));
            item.artist = optString(track, "artist");
            item.album = optString(track, "album");
            item.year = optString(track, "year");
            item.publishDate = optString(track, "publishDate");
            // optInt gives 0 when the duration is missing.
            item.duration = track.optInt("duration");
            playlist.items.add(item);
        }
        return playlist;
    }

    // Builds a playlist at once from the track arrays; feeds are kept as they are, not expanded.
    public static class Builder {
        public String path;
        public String title;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Private, and filled only through loadTracks.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // The default title is the activity's title when built from an Activity, otherwise the
            // app label; either may be replaced before build.
            title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle())
                    : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        public Builder loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Index i pairs the four arrays. The other three must be at least as long as files, or
            // the loop throws ArrayIndexOutOfBoundsException. Repeated calls append.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(types[i], files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        public Playlist build() {
            // path stays null unless it is set, and then the owner fields stay null too unless
            // activityClassName is given.
            Playlist playlist = new Playlist(path, title);
            // The items are copied into the new playlist's own list, so two builds give two
            // separate lists holding the same AudioItem objects.
            playlist.items.addAll(items);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (activityClassName != null) {
                playlist.ownerClassName = activityClassName;
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist to, and reads it back from, a JSON file in the app's private storage,
     * stamped with the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED and a running read sees it.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Milliseconds since the epoch: write sets it from the clock, read sets it from the file.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The whole parsed file, kept from read for toPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            // The playlist that write saves; the no-argument form is for reading.
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // Reads the file and its timestamp; a file that is no playlist file leaves the loader failed.
        public void read(Context context, String filename) throws IOException {
            // A missing file makes openFileInput throw FileNotFoundException, an IOException,
            // which reaches the caller.
            state = LoaderState.READING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Cancellation is checked once per 4096-char chunk; on cancel the method
                    // returns with state CANCELLED and json unchanged.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Text that is not JSON, or has no numeric timestamp, marks the loader FAILED
                // without throwing.
                state = LoaderState.FAILED;
                return;
            }
            // Only a READING state becomes DONE, so a cancel set during parsing is kept.
            if (state == LoaderState.READING) {
                state = LoaderState.DONE;
            }
        }

        // The playlist of the file last read
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Needs a successful read first, since json is set only there. A file without a
                // playlist object, or with one fromJson cannot read, becomes an IOException.
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Needs the constructor that takes a playlist; under MODE_PRIVATE the file is
            // replaced, not appended to.
            state = LoaderState.WRITING;
            String text;
            try {
                JSONObject file = new JSONObject();
                // Taken before the file is written, so it marks when the save started.
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                file.put("playlist", playlist.toJson());
                text = file.toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // An IOException from opening or writing reaches the caller; try-with-resources closes
            // the stream either way.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                writer.write(text);
            }
            if (state == LoaderState.WRITING) {
                state = LoaderState.DONE;
            }
        }
    }

    /**
     * Builds a playlist from the track arrays, fetching each podcast feed and putting its
     * episodes in its place; other tracks pass through. Keeps the given id and title.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * Volatile so a cancel from another thread is seen by the track and feed loops.
         */
        private volatile State state = State.PENDING;
        public final String id;
        public final String title;
        public String description;
        public String album;
        public String artist;
        public String genre;
        public String link;
        public String cover;
        /**
         * Feed episodes and plain tracks, in array order.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call makes it do nothing. Otherwise it runs synchronously and
            // fetches feeds over the network, which Android does not allow on the main thread.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // The loop stops as soon as state leaves RUNNING, so after a failed feed or a cancel
            // the remaining tracks are not added.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                if (AudioItem.Type.valueOf(types[i]).isExpandable()) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A cancel that arrived during the fetch is not replaced by FAILED.
                        if (state == State.RUNNING) {
                            state = State.FAILED;
                        }
                    }
                } else {
                    items.add(newItem(types[i], files[i], titles[i], descriptions[i]));
                }
            }
            // DONE is reached only when every track was handled. A later addTracks call sets
            // RUNNING again and appends more tracks.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        // The expanded playlist, or null if the expansion failed or was cancelled
        public Playlist build() {
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.link = link;
            playlist.cover = cover;
            playlist.items.addAll(items);
            return playlist;
        }

        // Adds the feed's episodes in feed order: title, description, enclosure url, pubDate, duration.
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName is the local name and getNamespace the URI. So
                // itunes:duration is told apart from a plain duration, and itunes:title never
                // replaces the title.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                // A cancel also stops the parse between events.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                     event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Elements outside an item, such as the channel's own title, are ignored
                        // because episode is null.
                        if ("item".equals(name)) {
                            // Each episode starts as a REMOTE item with no uri or title, filled in
                            // by the tags that follow.
                            episode = new AudioItem(AudioItem.Type.REMOTE, null, null);
                        } else if (episode != null) {
                            if (ITUNES_NAMESPACE.equals(parser.getNamespace())) {
                                if ("duration".equals(name)) {
                                    episode.duration = parseDuration(parser.nextText());
                                }
                            } else if ("title".equals(name)) {
                                // nextText takes the text and leaves the parser on the end tag,
                                // which the loop's next call then moves past.
                                episode.title = parser.nextText().trim();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText().trim();
                            } else if ("pubDate".equals(name)) {
                                episode.publishDate = parser.nextText().trim();
                            } else if ("enclosure".equals(name)) {
                                // Without a url attribute the uri stays null and the episode is
                                // dropped at its end tag.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && episode != null) {
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // disconnect runs after the stream is closed, whether parsing finished, failed or
                // was cancelled.
                connection.disconnect();
            }
        }

        // "h:mm:ss", "m:ss" or seconds, as itunes:duration gives it; 0 when unreadable
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60. "1:02:03" gives 1, then 62, then
                // 3723 seconds; "45" gives 45. An empty text splits into one empty part, which
                // fails to parse, so it gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, such as "12.5", throws away the whole value.
                return 0;
            }
            return seconds;
        }
    }
}
