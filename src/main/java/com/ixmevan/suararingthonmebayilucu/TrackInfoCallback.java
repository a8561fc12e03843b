package com.ixmevan.suararingthonmebayilucu;

/**
 * Receives the result of an AssetInfoTask or a FileInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    /** @param info the track's tags, or null when the track could not be read */
    void onTrackInfo(TrackInfo info);
}
