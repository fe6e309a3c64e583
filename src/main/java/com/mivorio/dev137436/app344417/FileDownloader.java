/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * through broadcasts tagged with the source URL. A start intent carrying EXTRA_FROM_URI and
 * EXTRA_TO_PATH is queued to onHandleIntent, which calls downloadFile and then broadcasts
 * completion or cancellation, while downloadFile broadcasts errors itself. A CANCEL intent is
 * acted on at once in onStartCommand on the main thread, which sets the shared cancelled flags
 * read by the worker and stops the service. The per-download DownloadListener is kept in a field
 * so that onStartCommand and onDestroy can flag it while the worker is inside HttpUtils.
 */
package com.mivorio.dev137436.app344417;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Sent as a start intent: without EXTRA_FROM_URI it cancels whatever is downloading, and with
	 * one it cancels only when it equals the current URL.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app344417.FileDownloader.action.CANCEL";
	/**
	 * Every broadcast carries EXTRA_FROM_URI and CATEGORY_DEFAULT; DOWNLOADING comes before the
	 * PROGRESS updates, while DOWNLOADED, CANCELLED and ERROR report the outcome.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app344417.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app344417.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app344417.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app344417.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app344417.extra.FROM_URI";
	/**
	 * May name a directory, in which case a file name is guessed from the URL and placed inside
	 * it.
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app344417.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app344417.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app344417.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app344417.extra.ERROR_MESSAGE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app344417.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app344417.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app344417.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app344417.extra.AUTOPLAY";
	private volatile String currentUri; // volatile since it will be read on the UI thread in onStartCommand().
	private volatile boolean cancelled; // volatile since it is set on the UI thread and read on the intent service's thread.
	volatile DownloadListener listener; // volatile since it is set on the intent service's thread and read on the UI thread.

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					// A null URI cancels unconditionally, an empty one never matches and is
					// ignored, and any other must equal currentUri exactly.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri)) {
						cancelled = true;
						if (listener != null)
							listener.cancelled = true;
						stopSelf();
					}
				}
			}
		}
		// Delegating here is what queues ordinary requests for onHandleIntent and lets
		// IntentService manage its start ids.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was acted on in onStartCommand; it is not a download request.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the caller opts out.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri != null && toPath != null) {
			final File destFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation takes priority over a returned file; a null file means downloadFile
			// already broadcast an error, so nothing more is sent.
			if (cancelled)
				broadcastCancelled(currentUri);
			else if (destFile != null) {
				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				onDownloadComplete(destFile, autoplay);
			}
		} else
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		File destFile = new File(toPath);
		if (destFile.isDirectory()) {
			// URLUtil.guessFileName derives the name from the URL, e.g. a path ending in
			// report.pdf gives report.pdf inside the directory.
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (null == filename)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			destFile = new File(destFile, filename);
		}
		// With overwrite off and the file present, the existing file is returned without any
		// network access, and onHandleIntent then reports it as downloaded.
		if (overwrite || !destFile.exists()) {
			final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (null != wifiLock) {
					// Not reference counted, so the one release call in finally frees the lock
					// regardless of how many acquires happened.
					wifiLock.setReferenceCounted(false);
					try {
						// A failed acquire is only logged and the download goes on without the
						// lock.
						wifiLock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, destFile.getAbsolutePath());
				// A fresh listener for each download, published through the volatile field so
				// cancel requests on the main thread can reach it.
				listener = new DownloadListener(fromUri);
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				final HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
				if (connection != null) {
					// A matching content type is raised as a FileNotFoundException so it flows
					// through the same error broadcast as network failures.
					if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
					HttpUtils.downloadToFile(connection, destFile, listener);
				}
				return destFile;
			} catch (IOException ex) {
				ex.printStackTrace();
				broadcastError(fromUri, ex.getMessage());
			} finally {
				// isHeld avoids releasing a lock that was never acquired, for example when acquire
				// threw.
				if (null != wifiLock && wifiLock.isHeld())
					wifiLock.release();
			}
		} else
			return destFile;
		return null;
	}

	private void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	/**
	 * Turns HttpUtils progress callbacks into PROGRESS broadcasts and hands the cancel flag back
	 * to HttpUtils as the return value of onProgress.
	 */
	private final class DownloadListener implements HttpUtils.ProgressListener {

		/**
		 * Set from onStartCommand and onDestroy to stop a running download; volatile since the
		 * download loop reads it on the intent service's thread.
		 */
		volatile boolean cancelled;
		private String fromUri;
		private long downloadedBytes;

		DownloadListener(final String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final void addDownloadedBytes(final long value) {
			// Accumulates per-chunk counts; the sum goes out as EXTRA_PROGRESS_BYTES, while the
			// argument of onProgress goes out as EXTRA_TOTAL_BYTES.
			downloadedBytes += value;
		}

		@Override
		public final boolean onProgress(final long downloadedTotalBytes) {
			// Once cancelled, no further progress is broadcast and true is returned.
			if (!cancelled)
				FileDownloader.this.broadcastProgress(fromUri, downloadedBytes, downloadedTotalBytes);
			return cancelled;
		}
	}

	private void broadcastProgress(final String fromUri, final long downloadedBytes, final long totalBytes) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	private void broadcastError(final String fromUri, final String message) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void onDownloadComplete(final File destFile, final boolean autoplay) {
		// currentUri still holds the URL of the request being handled, since this runs from
		// onHandleIntent on the same thread.
		broadcastDownloaded(currentUri, destFile.getAbsolutePath(), autoplay);
	}

	private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(final String fromUri) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and any listener so a download still in progress sees the
		// cancellation.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
}
