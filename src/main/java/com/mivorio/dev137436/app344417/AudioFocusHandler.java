package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements
    android.media.AudioManager.OnAudioFocusChangeListener {
  AudioManager audioManager;
  FocusListener listener;

  public AudioFocusHandler(Context context, FocusListener listener) {
    audioManager = (AudioManager) context.getSystemService("audio");
    this.listener = listener;
  }

  public final boolean requestFocus(int value) {
    // Stream 3 is STREAM_MUSIC. Only a result of 1 (AUDIOFOCUS_REQUEST_GRANTED) counts as granted,
    // and value is the duration hint.
    return 1 == audioManager.requestAudioFocus(this, 3, value);
  }

  @Override
  public final void onAudioFocusChange(int focusState) {
    if (listener != null) {
      switch (focusState) {
        default:
          break;

        // Transient loss where playback may continue at a lower volume.
        case -3:
          listener.onFocusLoss(true);
          break;

        // Transient (-2) and permanent (-1) loss are both reported as loss without ducking.
        case -2:
        case -1:
          listener.onFocusLoss(false);
          break;

        // Other focus codes are ignored.
        case 1:
          listener.onFocusGain();
          break;
      }
    }
  }
}
