/*
 * Handles a finished metadata lookup for one item. It closes dialog 3, clears the owner's loading
 * state, and fills the owner's track info fields from the item and the result. When the result is
 * null, the artist, album and year become blank. It then shows dialog 2.
 */
package com.mivorio.dev137436.app344417;

final class Podcast8004_MetadataListener implements MetadataListener {
    final Podcast8004 owner;
	final AudioItem item;
    
	Podcast8004_MetadataListener(Podcast8004 activity, AudioItem audioItem) {
        this.owner = activity;
		this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        this.owner.removeDialog(3);
        this.owner.clearLoadingState();
        this.owner.trackInfoTitle = this.item.title;
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always blank here, because this path has no stream status.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        // The flag is set before showDialog(2) so the dialog's setup sees it.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
