/*
 * Reads the tags of an asset track on an AsyncTask worker thread and hands them to a
 * MetadataListener on the main thread. The descriptor given to execute reaches extractMetadata
 * through doInBackground, and onPostExecute delivers the result. After a cancel, onCancelled drops
 * the listener so nothing is delivered.
 */
package com.mivorio.dev137436.app344417;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata>
    implements Cancellable {

  /**
   * Not final, because onCancelled clears it; onPostExecute reads it again before calling it.
   */
  private MetadataListener listener;

  public AssetMetadataTask(MetadataListener listener) {
    this.listener = listener;
  }

  /**
   * Only files[0] is read, so callers must pass at least one descriptor. A null descriptor or a
   * retriever failure yields TrackMetadata.empty().
   */
  private static TrackMetadata extractMetadata(AssetFileDescriptor... files) {
    if (files[0] != null) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        AssetFileDescriptor file = files[0];
        // The offset and length pick out this asset's bytes, because an asset descriptor can point
        // into a larger file that holds other assets too.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
            file.getLength());
        // Artist falls back to the album artist when missing.
        return new TrackMetadata.Builder().setTitle(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
      } catch (IllegalArgumentException e) {
        // Both failures are printed and fall through to the empty result. IllegalArgumentException
        // must be caught before its superclass RuntimeException, or the code does not compile.
        e.printStackTrace();
      } catch (RuntimeException e) {
        e.printStackTrace();
      } finally {
        // Runs after the result is built, so the retriever is released on both success and
        // failure.
        try {
          retriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return TrackMetadata.empty();
  }

  /**
   * Runs on the worker thread; AsyncTask passes the returned value to onPostExecute on the main
   * thread.
   */
  @Override protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
    return extractMetadata(files);
  }

  /**
   * AsyncTask calls this on the main thread in place of onPostExecute once cancel has been
   * requested.
   */
  @Override protected void onCancelled() {
    // Dropping the listener on cancel means no callback can be delivered afterwards.
    listener = null;
  }

  @Override protected void onPostExecute(TrackMetadata result) {
    // Skips delivery for a cancelled task even if a result was produced.
    if (isCancelled()) return;
    if (listener != null) listener.onMetadataLoaded(result);
  }

}
