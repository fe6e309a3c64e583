/*
 * Declares two member interfaces with no methods, which serve only as type markers for screens.
 */
package com.mivorio.dev137436.app344417;

/**
 * Marks a screen as a listener of the audio service's playback events and of the audio cache's
 * events, which reach it as broadcasts.
 */
public interface AudioCallbacks {
    interface PlaybackCallback {
    }

    interface CacheCallback {
    }
}
