/*
 * Plays a playlist's tracks on a MediaPlayer and reports its state through local broadcasts.
 * Commands arrive as start intents. A play request for a playlist not yet held sends that
 * playlist's load PendingIntent and waits for the result. The loaded playlist comes back through
 * the static onPlaylistLoaded and onPlaylistExpanded, which move to the main thread and use the
 * static instance. play builds a new player for each track and prepares it asynchronously:
 * onPrepared starts it, onCompletion asks the playlist to advance, and errors release the player.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on Android's MediaPlayer, one after another, following the
 * playlist's repeat and shuffle modes. Screens bind to it, hand it their playlist and start it
 * with the play, pause, stop, next and previous actions; it answers with local broadcasts.
 * Asset items play from the app's assets under the playlist's folder, remote ones from their url.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These constants are broadcast by name in EXTRA_STATE and copied into playlist.playerState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixmevan.suararingthonmebayilucu.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running instance, for the managers' static calls. Only touched on the main thread. */
    private static AudioService instance;
    /**
     * This handler is bound to the main looper, so posted playlists are applied on the same thread
     * that runs onStartCommand and play.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The player type of whoever handed over the playlist; the screens use 0. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * This is true only from onPrepared until the next releasePlayer. Duration, position, seeking
     * and resuming all check it before touching the player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /** Set while a play request waits for its playlist to be loaded. */
    private boolean resumeOnLoad;
    private String pendingPlaylistId;
    /**
     * The value is -1 until a play request stores its index, and play ignores any index the
     * playlist rejects.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check keeps a newer instance set by a later onCreate from being cleared.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, nothing is played and the current player keeps running.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Empty playlists are skipped, so previous is never asked to move within nothing.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it. The null check above still covers a null intent.
        return START_NOT_STICKY;
    }

    /**
     * A play request for another playlist, with a load intent, loads that playlist first and
     * plays the track once it arrives. A request for the paused track resumes it.
     */
    private void handlePlay(Intent intent) {
        // -1 means no index was given. It is replaced below by the current index, or by 0 when the
        // current index is negative.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading happens only when both the id and the load intent are present and the id differs
        // from the held playlist. Otherwise the request acts on the current playlist.
        if ((playlistId != null) && (loadIntent != null)
                && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            setResumeOnLoad(true);
            try {
                // The loaded playlist arrives later through postPlaylist, which applies it only
                // while resumeOnLoad is still set for this id.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setResumeOnLoad(false);
                broadcastError(e.toString());
            }
            return;
        }
        // With no playlist and no way to load one, the request is dropped.
        if (playlist == null) return;
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resuming requires the paused player to be prepared at the same index with the same url.
        // Any other case rebuilds the player and starts the track from the beginning.
        if ((state == PlaybackState.Paused) && prepared && (index == playlist.getCurrentIndex())
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        postPlaylist(playlist);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(final Playlist playlist) {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist playlist) {
        // Posting moves the worker thread's result onto the main thread, where instance and the
        // player fields are used.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Empty playlists and playlists no request waits for are dropped. A later
                // expansion of an already applied playlist therefore does not replace it, because
                // resumeOnLoad was cleared.
                if ((service != null) && (playlist != null) && (playlist.size() > 0)
                        && service.isWaitingFor(playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    private boolean isWaitingFor(Playlist p) {
        return resumeOnLoad && (pendingPlaylistId != null) && pendingPlaylistId.equals(p.id);
    }

    /** The list is shared, not copied. Playback only starts here for a waiting play request. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The check is repeated because setPlaylist is public. resumeOnLoad is cleared before
        // play, so the same playlist arriving again does not restart the track.
        if ((playlist != null) && (playlist.size() > 0) && isWaitingFor(playlist)) {
            setResumeOnLoad(false);
            play(pendingIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a play request waiting for its playlist starts once the playlist arrives. */
    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    private void play(int index) {
        // Invalid indexes, including -1, leave the playlist, the current item and the player
        // unchanged.
        if ((playlist == null) || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released first, so only one player exists at a time and prepared is
        // false until onPrepared.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // A folder "music" and the url "a.mp3" give "music/a.mp3". A null or empty folder
                // uses the url as it is.
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    // The offset and length pick the asset's bytes out of the descriptor, which is
                    // closed once setDataSource has taken it.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Preparing and the track change are announced before prepareAsync, so listeners see them
        // before the Playing sent from onPrepared.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before Playing is broadcast, so receivers can already read the duration
        // and position.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on by its repeat mode, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            // stop also clears the now-playing text.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void pause() {
        // Pause requests in any other state, such as Preparing, are ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The state is mirrored into the playlist, so anyone reading the playlist sees it without
        // the service.
        if (playlist != null) playlist.playerState = state;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track, or its url when it has none; empty with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        // With an empty title and the url "a.mp3", the text is "a.mp3".
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title
                : (currentItem.url != null ? currentItem.url : "");
    }

    /** Duration in milliseconds, or -1 when unknown. */
    public int getDuration() {
        // The value is -1 before onPrepared. MediaPlayer itself also returns -1 when no duration
        // is available, as for live streams.
        return prepared ? player.getDuration() : -1;
    }

    /** Position in milliseconds, or -1 with no prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The position is in milliseconds, and the broadcast is sent only when a seek was
            // actually made.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track plays from the network rather than from the app's assets. */
    public boolean isStreaming() {
        // Both REMOTE_FILE and LIVE_STREAM tracks count as streaming.
        return (currentItem != null) && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist this does nothing, because the mode is stored on the playlist and
        // follows it.
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action getters return the same constants that onStartCommand compares against.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
