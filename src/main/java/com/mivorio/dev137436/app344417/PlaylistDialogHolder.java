package com.mivorio.dev137436.app344417;

/** Holds the dialog shown for a playlist while the audio cache service is connected. */
final class PlaylistDialogHolder {
}
