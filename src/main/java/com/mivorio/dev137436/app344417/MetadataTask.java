/*
 * Reads tag metadata for one media path on an AsyncTask worker thread and hands the TrackMetadata
 * to a listener on the main thread. Any failure while reading yields TrackMetadata.empty() instead
 * of an exception. Cancelling clears the listener, so no result is delivered.
 */
package com.mivorio.dev137436.app344417;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

public final class MetadataTask extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {
    private MetadataListener listener;

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(String... params) {
        return loadMetadata(params);
    }

    @Override
    protected final void onPostExecute(TrackMetadata result) {
        if (isCancelled()) {
            return;
        }
        if (listener != null) {
            listener.onMetadataLoaded(result);
        }
    }

    private static TrackMetadata loadMetadata(String... params) {
        // Only the first path is read, and execute must pass at least one. A null or empty path
        // returns before the retriever is created.
        if (params[0] == null || params[0].length() <= 0) {
            return TrackMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The setDataSource overload that takes a header map exists only from
            // ICE_CREAM_SANDWICH on, so older releases use the path-only form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                retriever.setDataSource(params[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(params[0]);
            }
            return new TrackMetadata.Builder()
                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException must be caught before its superclass RuntimeException.
            // Either way the trace is printed and the empty metadata below is returned.
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on success and on failure. Release is declared to throw IOException, so
                // that exception is caught here.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
