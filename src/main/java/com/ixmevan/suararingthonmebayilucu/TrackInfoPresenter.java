/*
 * Fills the activity's track info fields from a TrackInfo result and the audio item, then shows
 * TRACK_INFO_DIALOG.
 */
package com.ixmevan.suararingthonmebayilucu;

final class TrackInfoPresenter implements TrackInfoCallback
{
	final Audio473185 audio;
	final AudioItem item;
	
	TrackInfoPresenter(Audio473185 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// GETTING_TRACK_INFO_DIALOG is removed and the time display stops blinking before
		// TRACK_INFO_DIALOG is filled and shown.
		audio.removeDialog(Audio473185.GETTING_TRACK_INFO_DIALOG);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null; title and
		// description come from the item either way.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on this path whether or not info is null.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshAdapter();
		audio.showingTrackInfo = true;
		// The refresh animation stops only after the adapter refresh and the showingTrackInfo flag
		// are set.
		audio.stopRefreshAnimation();
		audio.showDialog(Audio473185.TRACK_INFO_DIALOG);
	}
}
