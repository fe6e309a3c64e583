package com.mivorio.dev137436.app344417;

final class Radio84283_ShoutcastInfoListener
    implements ShoutcastInfoTask.Listener
{

    final Radio84283 radio;
    final AudioItem item;

    Radio84283_ShoutcastInfoListener(Radio84283 r, AudioItem audioitem)
    {
        radio = r;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistTrack track)
    {
        radio.showTrackInfo(item, track);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // only the failure codes -3 and -1 keep the stream's address
        switch (code)
        {
        case -3:
        case -1:
            // Stores the address; any other status code leaves the previously stored value in
            // place.
            radio.lastBadUri = url;
            break;
        default:
            break;
        }
    }
}
