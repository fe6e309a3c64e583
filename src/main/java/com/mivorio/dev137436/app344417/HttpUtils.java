/*
 * Downloads over HttpURLConnection in steps a caller chains: openConnection sends the request and
 * turns an error status into an IOException, hasContentType checks what came back, and
 * downloadToFile streams the body into a sibling file that is renamed into place only when whole.
 * A ProgressListener hears every block and, at most every half second and once at the end, may
 * cancel. downloadToFile owns the connection it is given and disconnects it on every path.
 */
package com.mivorio.dev137436.app344417;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers for downloads.
 */
public final class HttpUtils {
    /**
     * Least time between two onProgress calls inside the read loop; the first block always reports
     * because the next report time starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private HttpUtils() {
    }

    /**
     * Told of each block written and asked, now and then and at the end, whether to go on.
     */
    public interface ProgressListener {
        void addDownloadedBytes(long bytes);

        /**
         * Receives the length of the whole file (-1 when the server does not tell it); returning
         * true cancels the download.
         */
        boolean onProgress(long totalBytes);
    }

    /**
     * Connects to the URL and checks the answer: a status of 400 or more throws an IOException
     * that carries the status. userAgent and acceptHeader are sent when not null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and waits for the status line, so both timeouts
        // already apply here; any status below 400 is handed back to the caller.
        int status = connection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            // Example: 404 with reason Not Found gives "HTTP 404 Not Found"; a null reason leaves
            // just "HTTP 404".
            throw new IOException("HTTP " + status + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Drops parameters: " Audio/MPEG; charset=x" becomes "audio/mpeg" after trimming and
        // lower-casing; each candidate is lower-cased but not trimmed, and an empty collection
        // gives false.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (contentType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. It is written beside the file first and renamed once
     * whole, so a download that is cancelled, fails, ends short of the announced length or is cut
     * off with the process leaves no part of it under the file's name.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        // -1 when the server sends no length, which switches off the length check after the loop.
        long total = connection.getContentLength();
        long written = 0;
        // Example: /files/ep1.mp3 is first written as /files/ep1.mp3.part.
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long nextProgress = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (listener != null) {
                    listener.addDownloadedBytes(count);
                    long now = SystemClock.uptimeMillis();
                    // Blocks that arrive within the same half second are all counted through
                    // addDownloadedBytes, but only the first of them asks onProgress.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        if (listener.onProgress(total)) {
                            // A cancel leaves complete false, so the finally block deletes the
                            // partial file; the caller sees a normal return, not an exception.
                            return;
                        }
                    }
                }
            }
            // One last report after the final block, so the listener sees the end and can still
            // cancel before the rename.
            if (listener != null && listener.onProgress(total)) {
                return;
            }
            // Example: total 1000 and written 800 throws; with total -1 any length is accepted.
            if (total >= 0 && written != total) {
                throw new IOException("Download incomplete: " + written + " of " + total + " bytes");
            }
            // Closed before the rename so every byte is flushed and the file released; the second
            // close in finally then has nothing left to do.
            out.close();
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            complete = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // Released on every exit, including cancel and errors.
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }

    /**
     * Close failures are swallowed so they never replace an exception already leaving the try
     * block.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
