/*
 * Holds one cache entry's state and carries it between components as a Parcelable. writeToParcel
 * writes path, position, status name and downloaded flag in that order, and CREATOR reads them
 * back in the same order into a fresh item. Type pairs each status with a string resource for
 * display.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: the local file of a URI, its stored position, its status and
 * whether the file has been downloaded.
 */
public final class CacheItem implements Parcelable {
    /**
     * Status of an entry. Its name() travels in the STATUS extra of STATUS_CHANGE broadcasts.
     */
    public enum Type {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        STREAMING(R.string.cache_status_streaming),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int labelId;

        Type(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** Local path of the cached file, empty while none is known. */
    String path = "";
    /** Stored position, -1 for none. */
    int position = -1;
    public Type type = Type.NONE;
    public boolean downloaded;

    /**
     * A fresh item has an empty path, position -1, status NONE and is not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in a fixed order, and createFromParcel must read them in exactly
        // this order or the values shift into the wrong fields.
        dest.writeString(path);
        dest.writeInt(position);
        dest.writeString(type.name());
        // The flag is stored as an int, 1 for true; on reading, any non-zero value counts as true.
        dest.writeInt(downloaded ? 1 : 0);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.position = in.readInt();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant, so
            // renaming or removing a constant makes such a read fail.
            item.type = Type.valueOf(in.readString());
            item.downloaded = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
