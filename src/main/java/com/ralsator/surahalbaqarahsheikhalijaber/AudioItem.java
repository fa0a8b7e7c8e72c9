/*
 * Carries one playlist track between screens and the playback service as a Parcelable. The type
 * decides how the audio is reached: asset path under a folder, raw resource id, device file or
 * network URI. The is... checks group the types for cache and player decisions, and isSameAs is
 * how the service tells whether a refreshed playlist still holds the track it plays.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

// One track of a playlist: where its audio is (type and uri) and what to show about it.
public class AudioItem implements Parcelable {

    // Where a track's audio comes from. The track-type arrays name these constants.
    public enum Type {
        ASSET,          // a file bundled under the playlist's asset folder
        RESOURCE,       // a raw resource, named by the uri
        LOCAL_FILE,     // a file on the device
        REMOTE,         // a file on a web server
        LIVE_STREAM,    // a Shoutcast stream; its status page is /7.html on the same host
        PODCAST_FEED;   // an RSS feed, expanded into its episodes

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    /**
     * Its type is null, so every is... check on it is false and isSameAs matches it only with
     * another null-typed item with an empty uri and title.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "");

    public Type type;
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String publishDate;
    public int duration;    // seconds, 0 when unknown

    public AudioItem(Type type, String uri, String title) {
        this.type = type;
        this.uri = uri;
        this.title = title;
    }

    // The one item that stands for no track.
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isResource() {
        return type == Type.RESOURCE;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    // A bundled track's asset path: the uri under the playlist's asset folder, if it has one
    public String getAssetPath(String folder) {
        // Example: folder audio and uri 01.mp3 give audio/01.mp3; a null or empty folder gives
        // 01.mp3 unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    // A raw resource track's id, 0 when the app has no raw resource of that name
    public int getResourceId(Context context) {
        // getIdentifier matches the uri against raw resource names, which carry no file extension.
        return context.getResources().getIdentifier(uri, "raw", context.getPackageName());
    }

    // Anything fetched over the network, live streams included
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM || type == Type.PODCAST_FEED;
    }

    public boolean isLiveStream() {
        // The null check covers the empty item, whose type is null.
        return type != null && type.isLiveStream();
    }

    // Only a remote file has an end, so only it can be downloaded to the cache
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    // True if the other item is the same track: same type, uri and title.
    public boolean isSameAs(AudioItem other) {
        // Artist, album and the other details are ignored, so a refreshed copy with new tags still
        // counts as the same track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; adding a field means
        // changing both.
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        publishDate = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as a null string, which the reading constructor turns back into
        // null instead of calling valueOf.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(publishDate);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
