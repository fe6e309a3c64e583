/*
 * Wraps one MediaPlayer for AudioService: open sets the source and starts asynchronous
 * preparation, onPrepared marks the item ready and forwards to the service, and the position and
 * duration getters return -1 until then. Completion and errors go straight to the service.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer of AudioService: opens an item from the assets, a file or the web, and tells
 * which operations the prepared item allows.
 */
final class PlayerWrapper implements MediaPlayer.OnPreparedListener {

    enum Feature {
        /** Seeking: a prepared item that is not a live stream. */
        SEEK_TO
    }

    /**
     * Created with the wrapper and never reset here; MediaPlayer takes a data source only while
     * idle, so each open needs a fresh wrapper.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared;
    private boolean live;

    PlayerWrapper(AudioService service) {
        this.service = service;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** Sets the item as data source: an asset under folder, a file path or a URL (or a cached file). */
    void open(Context context, AudioItem item, String folder, String cachedPath) throws IOException {
        // Set first so hasFeature answers for the item being opened.
        live = item.sourceType.isLiveStream();
        // A cached copy is preferred over both the asset and the URL.
        if (cachedPath != null) {
            mediaPlayer.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            // Example: folder "Podcasts" and uri "a.mp3" open Podcasts/a.mp3; a null or empty
            // folder opens the uri as it is.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = context.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed once setDataSource has returned, on success or failure.
                fd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
        // Returns at once; readiness is reported later through onPrepared.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onPrepared(mp);
    }

    boolean hasFeature(Feature feature) {
        return feature == Feature.SEEK_TO && prepared && !live;
    }

    boolean isPrepared() {
        return prepared;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    int getCurrentPosition() {
        // MediaPlayer reports errors for position queries before preparation, hence -1.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    void release() {
        // Cleared first so the getters stop touching the released player.
        prepared = false;
        mediaPlayer.release();
    }
}
