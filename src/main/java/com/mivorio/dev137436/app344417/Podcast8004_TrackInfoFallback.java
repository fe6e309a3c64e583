/*
 * Shows the track info dialog for an item with only its title and description, leaving the
 * metadata fields blank.
 */
package com.mivorio.dev137436.app344417;

final class Podcast8004_TrackInfoFallback implements Runnable {
    final Podcast8004 owner;
	final AudioItem item;
    
	Podcast8004_TrackInfoFallback(Podcast8004 activity, AudioItem audioItem) {
        this.owner = activity;
		this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearLoadingState();
        // Unlike the metadata callback, prepareTrackInfo runs here before the fields are filled
        // and before showingTrackInfo is set.
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
