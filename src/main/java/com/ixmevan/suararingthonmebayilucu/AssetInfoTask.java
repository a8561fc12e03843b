/*
 * Reads a bundled track's tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the slice of the opened asset and wraps the retriever in a TrackInfo. In every case it then
 * releases the retriever and closes the descriptor. onPostExecute hands the result to the callback
 * on the main thread.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset, from the descriptor of the opened asset, and
 * closes it. The callback gets the tags, or null when the track could not be read; a cancelled
 * task calls it not at all.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor addresses a region
            // inside the package file, not a whole file of its own.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                    assets[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed, and the TrackInfo has
                // already been built from it by then.
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
