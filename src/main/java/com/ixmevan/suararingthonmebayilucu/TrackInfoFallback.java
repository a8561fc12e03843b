package com.ixmevan.suararingthonmebayilucu;

/** Shows the track info dialog with only the title and description of the
 * audio item, leaving the other track info fields empty.
 *
 */

final class TrackInfoFallback implements Runnable {
    /** The activity whose dialog is shown. */
    final Audio473185 audio;
    /** The audio item giving the title and description of the track. */
    final AudioItem item;

    /**
	 * Constructs a new instance for the given activity and audio item.
	 * 
   * @param audio the activity that created this runnable.
   * @param item the audio item whose details are shown.
	 */  
	
	TrackInfoFallback(Audio473185 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio473185.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinking();
		// These are the same steps as TrackInfoPresenter with null info, except that
		// stopRefreshAnimation runs before the fields are set.
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio473185.TRACK_INFO_DIALOG);
	}
}
