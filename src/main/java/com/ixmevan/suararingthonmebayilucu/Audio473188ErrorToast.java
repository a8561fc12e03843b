package com.ixmevan.suararingthonmebayilucu;

import android.widget.Toast;

final class Audio473188ErrorToast implements Runnable {

	private final Audio473188 activity;
	
	Audio473188ErrorToast(Audio473188 activity) {
		this.activity = activity;
	}
	
    @Override
    public final void run() {
	    // Dismisses GETTING_INFO before telling the user the track info could not be fetched.
	    activity.removeDialog(Audio473188.GETTING_INFO);
    	Toast.makeText(activity, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
    
}
