/*
 * Runnable that dismisses GETTING_INFO, switches from blinking to the refresh animation, and shows
 * GET_INFO for an AudioItem using only its title and description.
 */
package com.ixmevan.suararingthonmebayilucu;

final class Audio473186FallbackTask implements Runnable {
	
	private final Audio473186 activity;
	private final AudioItem item;

	Audio473186FallbackTask(Audio473186 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	
    	activity.removeDialog(Audio473186.GETTING_INFO);
        activity.stopBlinking();
        activity.startRefreshAnimation();
        
        activity.trackInfoTitle = item.title;
    	// Fields this fallback cannot supply are set to empty strings, not null.
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	
    	activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
    	activity.showDialog(Audio473186.GET_INFO);
    }
    
}
