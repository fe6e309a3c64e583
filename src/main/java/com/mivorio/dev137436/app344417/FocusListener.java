/*
 * Receives audio focus changes as two calls, one for gaining focus and one for losing it.
 */
package com.mivorio.dev137436.app344417;

/** Told by AudioFocusHandler when audio focus is gained or lost. */
public interface FocusListener {
    void onFocusGain();

    /** canDuck is true for a transient loss where playback may go on at a lower volume. */
    void onFocusLoss(boolean canDuck);
}
