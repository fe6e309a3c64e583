/*
 * Read back with valueOf, so renaming a constant loses stored choices.
 */
package com.mivorio.dev137436.app344417;

/**
 * How "Play" treats a remote episode that is not in the cache: STREAM plays it while it loads,
 * DOWNLOAD only downloads it. Stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
