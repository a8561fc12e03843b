package com.ixmevan.suararingthonmebayilucu;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description. The other fields are
 * cleared so values from an earlier track do not remain.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio473189 activity;
    final AudioItem audioItem;

    ShowTrackInfoTask(Audio473189 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio473189.DIALOG_GET_TRACK_INFO);
        this.activity.stopBlinking();
        this.activity.stopRefreshAnimation();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio473189.DIALOG_TRACK_INFO);
    }
}
