/*
 * Runs one intent at a time on the IntentService worker thread. onHandleIntent picks the target
 * folder and media-store columns from the ringtone type. From API 29 it inserts the media-store
 * row first and copies into it; below that it copies into the public folder first and then
 * registers the file by its path. open chooses the source stream, and copy moves the bytes and
 * closes both streams. Any IOException or RuntimeException, including the ones thrown here on
 * purpose, ends in the ERROR broadcast with its message.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the phone's ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or
 * 4, as RingtoneManager.TYPE_*): copies its audio (an asset of AUDIO_FOLDER, a file or a web
 * file) to shared storage, adds the copy to the media store, sets it as the default
 * sound of that type, and broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app344417.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast when the intent is null.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type defaults to ringtone, and any value other than 2 or 4 is also stored in
        // the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Live streams have no file to copy. Throwing here sends ERROR with this message.
            if (item == null || item.uri == null || item.sourceType.isLiveStream()) {
                throw new IOException("No audio file to set");
            }
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment names the copy and gives its MIME type. For example,
            // sounds/song.mp3 gives song.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // When the item has no title, the file name is shown instead.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
            // Exactly one of the three flags is true for type 1, 2 or 4, and none is true for any
            // other value.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store keeps the copy, under Ringtones/, Notifications/ or Alarms/
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // The row is inserted before any data is written. If insert returns null, nothing
                // is copied and the check below raises the error.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(open(item, intent.getStringExtra(AUDIO_FOLDER)), getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before API 29 the file is written straight into the shared public folder, which
                // needs write access to external storage.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("External storage not available");
                }
                // An existing file with the same name is overwritten.
                File target = new File(dir, name);
                copy(open(item, intent.getStringExtra(AUDIO_FOLDER)), new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // getContentUriForPath picks the audio table that matches where the file lies.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // Writing the default changes system settings and needs that permission. A
            // SecurityException is a RuntimeException and so ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            // setPackage limits the broadcast to this app's own receivers.
            Intent broadcast = new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
            broadcast.putExtra(RINGTONE_TYPE, type);
            sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent broadcast = new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
            broadcast.putExtra(RINGTONE_TYPE, type);
            // String.valueOf turns a null message into "null", so the extra is never null.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(broadcast);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write fails. Callers
        // therefore pass freshly opened streams and never close them.
        try (InputStream from = in; OutputStream to = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) > 0; ) {
                to.write(buffer, 0, n);
            }
        }
    }

    /**
     * The source depends on the item's kind. An asset is read under folder when one is given
     * (folder tones and uri ring.mp3 open tones/ring.mp3), a local file by its path, and anything
     * else as a URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /** From the name's extension, audio/mpeg when it has none that is known. */
    private static String mimeType(String name) {
        // getFileExtensionFromUrl gives "" for a name without an extension, which maps to no type
        // and so to the default. For example, tone.OGG is looked up as ogg.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase());
        return type != null ? type : "audio/mpeg";
    }
}
