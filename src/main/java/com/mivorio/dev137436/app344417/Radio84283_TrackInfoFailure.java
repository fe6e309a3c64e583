/*
 * Reports on the radio screen that track info could not be obtained. It holds only the activity
 * and must run on the main thread, because it touches a dialog and a toast.
 */
package com.mivorio.dev137436.app344417;

import android.widget.Toast;

final class Radio84283_TrackInfoFailure
    implements Runnable
{

    final Radio84283 radio;

    Radio84283_TrackInfoFailure(Radio84283 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
