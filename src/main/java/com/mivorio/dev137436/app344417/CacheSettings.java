/*
 * Answers the cache's questions from the device state alone. Caching is allowed exactly when
 * Environment reports the external storage as MEDIA_MOUNTED, and auto-download is always on.
 */
package com.mivorio.dev137436.app344417;

import android.os.Environment;

/**
 * What the audio cache may do. The app has no setting for it: downloads go to the external
 * storage, so caching works while that storage is mounted, and queued downloads are resumed.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True while the external storage that holds the cache folder is mounted and writable.
     */
    public static boolean isStorageReady() {
        // MEDIA_MOUNTED excludes MEDIA_MOUNTED_READ_ONLY, so storage that is mounted read-only
        // counts as not ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return isStorageReady();
    }

    /**
     * True: a download left QUEUED (the app stopped before it began) is started again when a
     * screen syncs its playlist with the cache.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
