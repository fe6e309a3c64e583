package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements
    android.media.AudioManager.OnAudioFocusChangeListener {
  AudioManager audioManager;
  FocusListener listener;

  public AudioFocusHandler(Context context, FocusListener listener) {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.listener = listener;
  }

  public final boolean requestFocus(int durationHint) {
    // Only a result of AUDIOFOCUS_REQUEST_GRANTED counts as granted.
    return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
  }

  @Override
  public final void onAudioFocusChange(int focusState) {
    if (listener != null) {
      switch (focusState) {
        default:
          break;

        // Transient loss where playback may continue at a lower volume.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          listener.onFocusLoss(true);
          break;

        // Transient and permanent loss are both reported as loss without ducking.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS:
          listener.onFocusLoss(false);
          break;

        // Gain is reported; other focus codes are ignored.
        case AudioManager.AUDIOFOCUS_GAIN:
          listener.onFocusGain();
          break;
      }
    }
  }
}
