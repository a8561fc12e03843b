/*
 * Holds the artist, album and year read once from a MediaMetadataRetriever. The constructor only
 * reads, so the caller sets the retriever's data source first and releases it afterwards.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track file. A tag the file does not have is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year stays the string the retriever returns and is not parsed.
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
