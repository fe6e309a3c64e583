/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev137436.app344417;

import android.widget.Toast;

final class Podcast8004_TrackInfoFailure implements Runnable {
    final Podcast8004 owner;
    
	Podcast8004_TrackInfoFailure(Podcast8004 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
