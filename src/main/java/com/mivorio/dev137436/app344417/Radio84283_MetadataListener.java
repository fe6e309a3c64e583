/*
 * Fills the radio screen's track-info fields once a file's tags have been read, then shows dialog
 * 2. Title and description come from the playlist item and artist, album and year from the tags.
 * The image is prepared and the view refreshed before the dialog opens.
 */
package com.mivorio.dev137436.app344417;

final class Radio84283_MetadataListener
    implements MetadataListener
{

    final Radio84283 radio;
    final AudioItem item;

    Radio84283_MetadataListener(Radio84283 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.freeTrackInfo();
        // The title always comes from the item and never from the tags, so result.title is not
        // used here.
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of keeping the values from the
        // previous track.
        if (result != null)
        {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackImage();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
