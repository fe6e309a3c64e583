/*
 * Callback receiving the TrackMetadata loaded for a track.
 */
package com.mivorio.dev137436.app344417;

public interface MetadataListener {
    void onMetadataLoaded(TrackMetadata result);
}
