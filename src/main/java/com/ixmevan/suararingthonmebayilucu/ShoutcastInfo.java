/*
 * Immutable holder of one SHOUTcast status reading: listener counts, stream status, bitrate and
 * now-playing title. Callers build it from a parsed status line, or use empty() when there is no
 * information.
 */
package com.ixmevan.suararingthonmebayilucu;

/**
 * A SHOUTcast stream's status, as the server's 7.html page gives it.
 */
final class ShoutcastInfo {
    /**
     * Its counts are zero and its title empty, but only identity distinguishes it from a real
     * reading that happens to hold the same values.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while a source is feeding the stream (online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Kept private behind getSongTitle, unlike the counts, which callers read directly.
     */
    private final String songTitle;

    /** The values in the order of the 7.html line. */
    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that means "no stream info"; callers compare it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
