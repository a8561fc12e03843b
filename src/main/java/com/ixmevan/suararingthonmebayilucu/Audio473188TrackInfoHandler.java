package com.ixmevan.suararingthonmebayilucu;

final class Audio473188TrackInfoHandler implements TrackInfoCallback {

	private final Audio473188 activity;
	private final AudioItem item;
	
	Audio473188TrackInfoHandler(Audio473188 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(Audio473188.GETTING_INFO);
        activity.stopBlinking();
    	activity.trackInfoTitle = item.title;
    	// A null result still opens the Track Info dialog, with artist, album and year set to
    	// empty strings.
    	if (result != null) {
    		activity.trackInfoArtist = result.artist;
	    	activity.trackInfoAlbum = result.album;
	    	activity.trackInfoYear = result.year;
    	} else {
    		// Still show Track Info, but with fields for Artist, Album and Year empty:
    		activity.trackInfoArtist = "";
	    	activity.trackInfoAlbum = "";
	    	activity.trackInfoYear = "";
    	}
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;

    	// Every field is assigned before the playlist view is refreshed and GET_INFO is shown.
    	activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.startRefreshAnimation();
        activity.showDialog(Audio473188.GET_INFO);
        
	}
}
