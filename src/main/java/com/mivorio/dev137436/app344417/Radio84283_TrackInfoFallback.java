/*
 * Shows the radio's track-info dialog 2 for an item that has no tags, after closing dialog 3. It
 * clears the shared trackInfo fields, fills them from the item alone, prepares the image and marks
 * the info as showing.
 */
package com.mivorio.dev137436.app344417;

final class Radio84283_TrackInfoFallback
    implements Runnable
{

    final Radio84283 radio;
    final AudioItem item;

    Radio84283_TrackInfoFallback(Radio84283 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback display: only the item's title and description are filled in, and all other
        // fields are empty.
        radio.removeDialog(3);
        radio.freeTrackInfo();
        radio.refreshTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackImage();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
