/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a file with an age check, expands the current playlist with string-array
 * resources, or saves it. Each outcome is stored as a PlaylistStatus in shared preferences through
 * setStatus and announced as a local broadcast. The static currentPlaylist is shared state between
 * intents: a successful load sets it, an expand reads and replaces it, and a save writes it out,
 * so expand and save need a playlist loaded or set beforehand. Cancel requests arrive in
 * onStartCommand and set flags that onHandleIntent checks after each long step, while the static
 * helpers let other components read the persisted status.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Handles playlist management operations: loading playlists from files,
 * expanding them with resource arrays and saving them again to files.
 * </p>
 *
 */

public class Audio473189_PlaylistManager extends IntentService {
    /*
     Intents
     */

    /*package*/ static final String ACTION_PREFIX = "com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager.";
    /*package*/ static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /*package*/ static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /*package*/ static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /*package*/ static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     BROADCASTS
     */

    /*package*/ static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /*package*/ static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /*package*/ static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /*package*/ static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /*
     EXTRAS
     */

    private static final String EXTRA_PREFIX = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.";
    /*package*/ static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /*package*/ static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /*package*/ static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /*package*/ static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /*package*/ static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /*
     Shared preferences file
     */
    private static final String PREFERENCES_FILE = "com.ixmevan.suararingthonmebayilucu.Audio473189.PlaylistManager";

    /*
     Preference keys
     */
    private static final String PREF_STATUS = "STATUS";

    /** Broadcasts events about the playlist's loading state */
    private LocalBroadcastManager broadcastManager;

    /** Playlist loader */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist expander */
    private volatile Playlist.PlaylistExpander expander;

    /** Current status of the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** True if the service was cancelled */
    private volatile boolean cancelled;

    /** Currently loaded playlist */
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio473189_PlaylistManager() {
        super("Audio473189_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled, so it is set before first use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader holds the playlist being written, because savePlaylist replaces
        // it, so only a load that is running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        // With no intent there is no action, so the status is left unchanged.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
            // carries no filename extra when the name is null.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null in every case but FRESH.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // See if service has been cancelled after playlist was loaded
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                // The flag from onStartCommand, a loader marked cancelled, or any expander still
                // referenced and cancelled all end the load here, even if a playlist was read, so
                // currentPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Notify playlist loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Notify playlist not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries whatever loadPlaylist last set: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist,
            partialPlaylist = currentPlaylist;

            // Expanding starts from whatever currentPlaylist holds; with none, the error at the
            // end of this branch carries neither filename nor playlist id.
            if (partialPlaylist != null) {
                String playlistId = partialPlaylist.id;
                playlist = null;

                // Obtain intent information
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If service has been cancelled then broadcast the cancellation
                if (cancelled) {
                    // Cancellation is checked before any resources are read, and the error names
                    // the partial playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    // Obtain resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Start expanding the playlist
                        expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.name);
                        // The new expander replaces any earlier one in the field, so
                        // onStartCommand and onDestroy cancel this expansion; the four arrays go
                        // to addTracks in the order files, titles, descriptions, track types.
                        if (expander != null) {
                            // Obtain arrays of resources
                            String[] filePaths = resources.getStringArray(filesResId),
                                    trackTitles = resources.getStringArray(titlesResId),
                                    trackDescriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy playlist metadata
                            expander.description = partialPlaylist.description;
                            // Only the playlist metadata is copied from the partial playlist; the
                            // tracks come from the resource arrays.
                            expander.genre = partialPlaylist.genre;
                            expander.author = partialPlaylist.author;
                            expander.coverArt = partialPlaylist.coverArt;

                            // Expanding
                            playlist = expander
                                    .addTracks(filePaths, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // See if service has been cancelled after playlist was expanded
                if ((expander != null) && expander.isCancelled()) {
                    // An expander cancelled while addTracks or build ran ends the expansion here;
                    // the result is dropped and currentPlaylist keeps the partial playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before it replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Notify playlist expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the partial one, which is what a later
                        // ACTION_SAVE writes.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // the stored status after this branch is a save status, not EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when resources were null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever currentPlaylist holds; savePlaylist turns a null playlist or a
            // missing filename into ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Ignore cancellation request. Cancellation is performed from the onStartCommand() method
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, before super queues it, so a
     * cancel acts on the intent being handled now rather than waiting its turn in the queue.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset in this instance, and stopSelf ends the instance, after
            // which onDestroy cancels the loader and expander again.
            cancelled = true;
            if (loader != null) {
                // The loader state is set directly, with no status check, so a loader that is
                // saving is marked too.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the given file, checking the playlist's age. If the
     * playlist is loaded, returns the loaded playlist. Sets the status.
     *
     * @param filename Filename without path
     * @param maxAgeMillis Maximum age in milliseconds for a playlist to be considered fresh, or
     *                     0 to skip age checking
     * @return A loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per call lets onStartCommand and onDestroy cancel the load that is in
        // progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // See if loading has been cancelled or has failed
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled load returns null without changing the status, which stays
                    // LOADING until onHandleIntent sees the cancelled loader and sets
                    // CANCELLED_LOADING.
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {
                    // Verify age
                    long age = now - loader.timestamp;
                    // With one day as the limit (86,400,000 ms) and a timestamp 25 hours old, age
                    // is 90,000,000 ms, so the playlist is STALE and null is returned; a timestamp
                    // in the future gives a negative age and is stale too, while a limit of 0
                    // skips both tests.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is read; AudioService hears of it before
                        // onHandleIntent stores it in currentPlaylist.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is caught before the general IOException, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a playlist and a filename that is not empty, and ends in SAVED with a saved broadcast,
     * or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader with one that wraps the playlist means a later onDestroy during
            // SAVING does not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);

                    // Notify playlists saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // error is still true when the input was rejected or save threw, and the error broadcast
        // then carries the filename, which may be null.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts and onDestroy, and the stored copy serves
     * getStatus in other components; commit writes synchronously on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets current playlist status.
     *
     * @param contextWrapper A context wrapper used to get the shared preferences
     * @return Current playlist status object
     */
    /*package*/ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // These helpers read the stored value, so they reflect the last status written by any
        // service instance.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static Intent createLoadIntent(Context context, String filename) {
        // The age limit of 0 turns the check off, so an existing file loads whatever its
        // timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473189_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        // The playlist set here is the one a later expand or save intent works on.
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
