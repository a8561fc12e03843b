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
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the returned text in lastTrackInfoHtml. Other error codes are
        // dropped.
        if (i == -3 || i == -1) {
            this.activity.lastTrackInfoHtml = str;
        }
    }
}
