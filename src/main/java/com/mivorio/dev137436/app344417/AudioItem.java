/*
 * Describes one playlist entry and the kind of source it comes from. SourceType turns each word of
 * a screen's track types into a constant and tells which entries expand or stream; the is methods
 * let callers branch on it. Identity is split: isSameTrack and hashCode look only at uri, while
 * equals compares every field. An item is Parcelable, so it can travel in the service's intents
 * and broadcasts.
 */
package com.mivorio.dev137436.app344417;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a sound in the app's assets, a local file, a remote file, a live
 * stream, or an entry that still has to be expanded (a playlist file or a podcast feed).
 */
public final class AudioItem implements Parcelable {

    /**
     * The track-type words of a screen's track_types array, one per track (case ignored):
     * asset, file, remote, stream, playlist, podcast, embedded.
     */
    public enum SourceType {
        /** A file in the app's assets, relative to the playlist's audio folder. */
        ASSET,
        /** A file on the device, by its path. */
        FILE,
        /** An audio file on the web that can be downloaded to the cache. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A .pls or .m3u file on the web; it expands into its streams. */
        PLAYLIST,
        /** A podcast RSS feed; it expands into its episodes. */
        PODCAST,
        /** Audio shown inside another page; the player skips it. */
        EMBEDDED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** True for the entries that PlaylistExpander.expand replaces with their tracks. */
        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }

        /** The type of a track-type word; an unknown or empty word is REMOTE. */
        public static SourceType fromWord(String word) {
            for (SourceType type : values()) {
                // The word is trimmed and compared without regard to case, so " Stream " gives
                // STREAM. A null word is compared as an empty one, which matches no name and falls
                // through to REMOTE.
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * Shared by every call to empty(), so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.REMOTE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public String pubDate;
    /** In seconds, 0 when unknown. */
    public int duration;
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // sourceType is never null after construction, and writeToParcel relies on this when it
        // calls name().
        this.sourceType = sourceType == null ? SourceType.REMOTE : sourceType;
    }

    /** The "no item" value. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    public boolean isLocalFile() {
        return sourceType == SourceType.FILE;
    }

    public boolean isRemote() {
        return sourceType == SourceType.REMOTE;
    }

    public boolean isEmbedded() {
        return sourceType == SourceType.EMBEDDED;
    }

    /** Played over the network, so a share text names its address. */
    public boolean isStreamed() {
        return sourceType == SourceType.REMOTE || sourceType == SourceType.STREAM;
    }

    public boolean isDownloadable() {
        return sourceType == SourceType.REMOTE;
    }

    /** The same track: the same address. */
    public boolean isSameTrack(AudioItem other) {
        // An item with a null uri is never the same track as anything, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a gives false here, and the instance method handles a
        // null b.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // TextUtils.equals treats two nulls as equal, so two items with no title still match on
        // title.
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(year, other.year) && TextUtils.equals(description, other.description)
                && TextUtils.equals(pubDate, other.pubDate) && duration == other.duration
                && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        // Hashing only uri stays consistent with equals, because equal items always have equal
        // uri.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is a contract: createFromParcel reads the same fields in exactly this
        // sequence.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(sourceType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so uri, title, description and the type
            // name are read in the order they were written; valueOf turns the name back into the
            // constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
