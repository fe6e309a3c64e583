/*
 * Loads the saved audio cache on the IntentService worker thread, one intent at a time.
 * onHandleIntent takes the file name from the intent, and read turns the file's JSON into
 * CacheItem entries keyed by URI. The outcome goes out as a single broadcast; any read or parse
 * failure leaves the map null, so the reply is ERROR.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the app file FILENAME that AudioCacheSaver wrote and says LOADED with the AudioCacheMap in
 * AUDIO_CACHE, or ERROR; both carry FILENAME. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app344417.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app344417.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app344417.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A missing or empty name skips reading, so the map stays null and the reply is ERROR.
        if (fileName != null && fileName.length() > 0) {
            try {
                // getFileStreamPath resolves the name inside the app's private files folder, where
                // AudioCacheSaver writes it. The IllegalArgumentException caught below comes from
                // CacheItem.Type.valueOf when a stored type name is no constant of that enum.
                map = read(getFileStreamPath(fileName));
            } catch (IOException | JSONException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        Intent result = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        // Every category of an intent must appear in a receiver's filter, so the receivers have to
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        if (map != null) {
            result.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(result);
    }

    private static AudioCacheMap read(File file) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap();
        if (!file.exists()) {
            return map;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All bytes are gathered first and decoded once, so a UTF-8 character that is split across
        // two 8192-byte reads still decodes whole.
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key must map to an object with path, position, type and downloaded; a missing
            // field throws JSONException and fails the whole load.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.position = entry.getInt("position");
            item.type = CacheItem.Type.valueOf(entry.getString("type"));
            item.downloaded = entry.getBoolean("downloaded");
            map.items.put(key, item);
        }
        return map;
    }
}
