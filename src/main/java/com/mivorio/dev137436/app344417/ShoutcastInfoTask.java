/*
 * Runs one status lookup as an AsyncTask. doInBackground builds the page address relative to the
 * stream's, reads a bounded amount of it and hands the text to PlaylistTrack.parse, recording a
 * status code in a field. onPostExecute then reports that status before the result, on the main
 * thread. url and code are written on the worker thread and read only after it finishes.
 * Cancelling drops the listener, so neither callback runs.
 */
package com.mivorio.dev137436.app344417;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html beside the stream's address) of the live stream whose address
 * is given first, off the main thread. On the main thread the listener then gets the status for
 * that address and the result, PlaylistTrack.empty() when the lookup failed.
 */
public final class ShoutcastInfoTask extends AsyncTask<String, Void, PlaylistTrack> implements Cancellable {
    /** The status page could not be read. */
    public static final int STATUS_NOT_READ = -1;
    /** The status page held no stream figures. */
    public static final int STATUS_NO_DATA = -3;

    public interface Listener {
        void onResult(PlaylistTrack track);

        /** code is 0 on success, else STATUS_NOT_READ or STATUS_NO_DATA; url is the stream's. */
        void onStatus(String url, int code);
    }

    private Listener listener;
    private String url;
    private int code;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistTrack doInBackground(String... urls) {
        url = urls[0];
        try {
            // The last path segment of the stream's address is replaced. For example, path /live
            // gives /7.html and /a/b gives /a/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer other agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops once 65536 bytes or more are buffered. Since one 4096-byte read
                // can follow a size just below that, the page text stays under 69632 bytes.
                for (int n; out.size() < 65536 && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                PlaylistTrack track = PlaylistTrack.parse(out.toString("UTF-8"));
                // Text that PlaylistTrack.parse cannot read gives a null track, so the status is
                // STATUS_NO_DATA and the listener gets an empty result.
                code = track != null ? 0 : STATUS_NO_DATA;
                return track;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = STATUS_NOT_READ;
            // Connection and read failures end here, including a malformed address or a 10-second
            // timeout.
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistTrack track) {
        // A listener cleared by onCancelled, or a task cancelled after its work finished, gets no
        // callbacks.
        if (isCancelled() || listener == null) {
            return;
        }
        listener.onStatus(url, code);
        listener.onResult(track != null ? track : PlaylistTrack.empty());
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
