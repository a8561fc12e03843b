package com.ixmevan.suararingthonmebayilucu;

/**
 * Forwards fetch results for one audio item to the activity.
 */
final class ShoutcastInfoListener implements MetadataFetchTask.ResultListener {
    final Audio473189 activity;
    final AudioItem audioItem;

    ShoutcastInfoListener(Audio473189 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfoDialog(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only a server that answered without a status keeps its URL in lastBadStreamUrl. Other
        // error codes are dropped.
        if (error == MetadataFetchTask.ERROR_BAD_STATUS || error == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadStreamUrl = url;
        }
    }
}
