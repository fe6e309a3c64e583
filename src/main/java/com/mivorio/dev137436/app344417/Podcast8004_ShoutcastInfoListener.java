/*
 * Ties a stream status lookup to the activity and the item it was started for. A result goes to
 * the owner's showTrackInfo along with that item.
 */
package com.mivorio.dev137436.app344417;

/**
 * Callback for one item's stream status lookup. Status -3 or -1 stores the stream's address in
 * lastBadUri, and every other status is ignored.
 */
final class Podcast8004_ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
    final Podcast8004 owner;
	final AudioItem item;
    
	Podcast8004_ShoutcastInfoListener(Podcast8004 activity, AudioItem audioItem) {
        this.owner = activity;
		this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistTrack track) {
        // Track display is handed to the owner together with the item this callback was created
        // for.
        this.owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onStatus(String url, int status) {
        // lastBadUri keeps only the most recent failing address, because each later failure
        // overwrites it.
        switch (status) {
            case ShoutcastInfoTask.STATUS_NO_DATA:
            case ShoutcastInfoTask.STATUS_NOT_READ:
                this.owner.lastBadUri = url;
                break;
            default:
                break;
        }
    }
}
