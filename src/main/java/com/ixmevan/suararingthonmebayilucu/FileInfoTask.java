/*
 * Reads a track's metadata off the main thread with MediaMetadataRetriever, wraps it in a
 * TrackInfo and delivers that to the callback on the main thread.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or a remote URL. The callback gets them, or null
 * when the track could not be read; a cancelled task calls it not at all.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first argument is read, so exactly one path or URL is expected.
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path is opened as a file; a URL such as http://... is handed over as a URI.
            if (urls[0].contains("://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            // A bad source, or any failure inside TrackInfo, arrives as a RuntimeException and
            // becomes null.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released whether the read succeeded or not.
                retriever.release();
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
