/*
 * Closes the pending track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio473189 activity;

    TrackInfoErrorTask(Audio473189 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio473189.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
