/*
 * Receives the result of a track-info lookup and turns it into the track-info dialog on the
 * activity. Title and description always come from the audio item. Artist, album and year come
 * from the lookup only when it produced a TrackInfo, and the Shoutcast field is always cleared.
 */
package com.ixmevan.suararingthonmebayilucu;

/**
 * Fills the activity's track-info fields for one item, then swaps DIALOG_GET_TRACK_INFO for
 * DIALOG_TRACK_INFO. Every field is assigned before showDialog.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio473189 activity;
    final AudioItem audioItem;

    TrackInfoDialogCallback(Audio473189 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio473189.DIALOG_GET_TRACK_INFO);
        this.activity.stopBlinking();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year, rather than
        // being reported as an error.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.stopRefreshAnimation();
        this.activity.showDialog(Audio473189.DIALOG_TRACK_INFO);
    }
}
