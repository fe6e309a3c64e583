/*
 * Keeps one CacheItem for each audio URI, and that item's fields hold the stored values: position
 * for the int accessors, path for the string ones, downloaded for the boolean and type for the
 * status. Every write goes through entry, which creates the item on first use. Reads of an unknown
 * URI return defaults and create nothing. Only items is written to a parcel.
 */
package com.mivorio.dev137436.app344417;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's cache of audio: a CacheItem for each URI, keyed by the URI. isCached tells that a URI
 * has an entry, isDownloaded that its file has been downloaded (the boolean value). Downloaded files
 * go to the folder that getName returns. Parcelable, so it can travel to AudioCacheSaver and back
 * from AudioCacheLoader; the listener does not travel.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance, so anything put into it is seen by every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Read from the worker threads of the screens' sync tasks too. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private volatile CacheStore.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Writes need a non-null key, because ConcurrentHashMap rejects null keys; the read methods
     * check for null instead.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public void addListener(CacheStore.Listener listener) {
        // Holds a single listener; a later call replaces the earlier one.
        this.listener = listener;
    }

    @Override
    public boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    @Override
    public boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    @Override
    public int getInt(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Gives -1 for a null key or a URI with no entry.
        return item != null ? item.position : -1;
    }

    @Override
    public void putInt(String key, int value) {
        entry(key).position = value;
    }

    @Override
    public void putIntWithType(String key, int value, CacheItem.Type type) {
        entry(key).position = value;
        putType(key, type);
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown or null key gives CacheItem.empty() and stores nothing, so getType and
        // getStringValue never create entries.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.Type getType(String key) {
        return getItem(key).type;
    }

    /**
     * The listener hears of a change of status only.
     */
    @Override
    public void putType(String key, CacheItem.Type type) {
        CacheItem item = entry(key);
        if (item.type != type) {
            item.type = type;
            // Read once into a local, so a listener replaced on another thread cannot change
            // between the null check and the call.
            CacheStore.Listener l = listener;
            if (l != null) {
                l.onChanged(key, type);
            }
        }
    }

    @Override
    public String getStringValue(String key) {
        return getItem(key).path;
    }

    @Override
    public void putString(String key, String value) {
        // A null value is stored as an empty string, so putString never stores null.
        entry(key).path = value != null ? value : "";
    }

    @Override
    public String getFilePath(String key) {
        return getStringValue(key);
    }

    /**
     * The file that a download of the URI goes to: its name from the URL, after a hash of the
     * whole URI, so that files of the same name from different places don't meet.
     */
    @Override
    public String getDownloadPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // Integer.toHexString prints the hash as an unsigned number, so a negative hashCode gives
        // hex digits with no minus sign. Two URIs ending in the same name get different prefixes
        // unless their hashes collide. The key must not be null.
        return new File(getName(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The cache folder: the app's own folder on the external storage.
     */
    @Override
    public String getName() {
        // Built from the external storage root on every call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app344417/cache/audio").getPath();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        entry(key).downloaded = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the items, written through ParcelableMapUtils, and CREATOR must
        // read them back with the same helper.
        ParcelableMapUtils.writeParcelableMap(items, dest);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The entries read are copied into a fresh map's items, because that field is final.
            map.items.putAll(ParcelableMapUtils.readParcelableMap(in, CacheItem.class));
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
