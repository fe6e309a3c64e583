/*
 * Serialises a parcelled AudioCacheMap on the IntentService worker thread. Each CacheItem becomes
 * a JSON object under its URI, using the four field names that AudioCacheLoader reads. The text is
 * written as UTF-8 to a temporary file, and the save counts as done only if the rename succeeds.
 * The reply carries the file name but not the map.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE as JSON to the app file FILENAME, and says SAVED or
 * ERROR with that FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app344417.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app344417.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app344417.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // If any of the three is missing, nothing is written and saved stays false, so the reply
        // is ERROR.
        if (fileName != null && fileName.length() > 0 && map != null) {
            // Written beside the file and then renamed, so an interrupted save leaves the last one.
            File file = getFileStreamPath(fileName);
            File temp = new File(file.getPath() + ".tmp");
            try {
                JSONObject json = new JSONObject();
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // The type goes in by its enum name, which AudioCacheLoader turns back with
                    // valueOf; renaming a constant makes older files fail to load.
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", item.path)
                            .put("position", item.position)
                            .put("type", item.type.name())
                            .put("downloaded", item.downloaded));
                }
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // renameTo reports failure by returning false rather than throwing, so saved holds
                // the outcome directly.
                saved = temp.renameTo(file);
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
            }
            // After a successful rename the temporary file no longer exists and this does nothing;
            // after a failure it removes the partial file.
            temp.delete();
        }
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is sent even with ERROR, so a receiver can tell which save the reply belongs
        // to.
        result.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
