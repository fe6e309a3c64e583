/*
 * Receives the outcome of a ShoutcastInfoTask for one playlist item. The status code arrives first
 * and may record the stream's address in lastBadUri. The track, an empty one on failure, then goes
 * to the radio's showTrackInfo together with the item.
 */
package com.mivorio.dev137436.app344417;

final class Radio84283_ShoutcastInfoListener
    implements ShoutcastInfoTask.Listener
{

    final Radio84283 radio;
    final AudioItem item;

    Radio84283_ShoutcastInfoListener(Radio84283 activity, AudioItem audioItem)
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(PlaylistTrack track)
    {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // only the failure codes keep the stream's address
        switch (code)
        {
        case ShoutcastInfoTask.STATUS_NO_DATA:
        case ShoutcastInfoTask.STATUS_NOT_READ:
            // Stores the address; any other status code leaves the previously stored value in
            // place.
            radio.lastBadUri = url;
            break;
        default:
            break;
        }
    }
}
