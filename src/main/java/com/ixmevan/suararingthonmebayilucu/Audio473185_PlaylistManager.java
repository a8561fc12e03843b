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
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * playlists on a worker thread. The results of these operations are published
 * through local broadcasts, including the identity of the loaded or expanded
 * playlist, and the current status is kept in the shared preferences.
 */

public class Audio473185_PlaylistManager extends IntentService {
    /** The playlist manager load playlist action. */
    private static final String ACTION_LOAD =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.LOAD";
    /** The playlist manager expand playlist action. */
    private static final String ACTION_EXPAND =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.EXPAND";
    /** The playlist manager save playlist action. */
    private static final String ACTION_SAVE =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.SAVE";
    /** The playlist manager cancel playlist operation action. */
    private static final String ACTION_CANCEL =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.action.CANCEL";
    /** The playlist manager's extra identifying the playlist filename. */
    private static final String EXTRA_FILENAME =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME";
    /** The playlist manager's extra giving the maximum age of a loaded playlist
     * before it is considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The playlist manager's extra identifying the playlist files item resources. */
    private static final String EXTRA_FILES_RES_ID =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILES_RES_ID";
    /** The playlist manager's extra identifying the playlist titles resources for the
     * playlist item files.
     */
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TITLES_RES_ID";
    /** The playlist manager's extra identifying the playlist descriptions resources for
     * the playlist item files.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The playlist manager's extra identifying the playlist track types resources for the
     * playlist item files.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The playlist manager's extra identifying whether the current playlist should be saved
     * to file after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The playlist manager's extra identifying the current playlist.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.PLAYLIST_ID";
    /** The playlist manager's extra identifying the playlist loader and expander status. */
    private static final String EXTRA_STATUS =
        "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.STATUS";
    /** The playlist manager broadcast indicating that a playlist has been expanded. */
    private static final String BROADCAST_EXPANDED =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The playlist manager broadcast indicating that a playlist has been loaded. */
    private static final String BROADCAST_LOADED =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** The playlist manager broadcast indicating that a playlist has not been loaded. */
    private static final String BROADCAST_NOT_LOADED =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** The playlist manager broadcast indicating that a playlist has been saved. */
    private static final String BROADCAST_SAVED =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** The playlist manager broadcast indicating that an error occurred during an operation. */
    private static final String BROADCAST_ERROR =
        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager.broadcast.ERROR";

    /** The most recently loaded, and optionally expanded, playlist. */
    private static Playlist currentPlaylist;

    /** The loader. */
    private volatile Playlist.PlaylistLoader loader;
    /** The expander. */
    private volatile Playlist.PlaylistExpander expander;
    /** The broadcasting manager. */
    private LocalBroadcastManager broadcastManager;
    /** The cancel flag. */
    private volatile boolean cancelRequested;
    /** The load status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Helper method for generating loading intents.
     *
     * @param context The context the intent is created for.
     * @param file The file to be loaded
     * @return The loading intent.
     */

    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio473185_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A maximum age of 0 turns off the stale check in loadPlaylist. The 24 hour default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status of the playlist manager from the shared preferences.
     *
     * @param context an instance of the context wrapper to use to access the Android shared
     * preferences.
     * @return the stored status, or UNKNOWN if none is stored.
     */

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the STATUS key must match setStatus, or the status reads as UNKNOWN.
        SharedPreferences preferences =
                context.getSharedPreferences(
                        "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // This is the same string as the preferences file name, plus a trailing dot.
        return "com.ixmevan.suararingthonmebayilucu." +
            "Audio473185.PlaylistManager.";
    }

    /**
   * Sets the current playlist.
   *
   * @param playlist The playlist to set as the current playlist.
   */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist outlives any one service instance and is what
        // ACTION_EXPAND and ACTION_SAVE work on.
        currentPlaylist = playlist;
    }

    /**
     * Loads the playlist from the given file. When maxAgeMillis is positive, a playlist
     * older than that is rejected as stale.
     *
     */

    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field so that a cancel request or onDestroy on the main thread can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so read time does not add to the age. A
                // timestamp in the future gives a negative age and counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, file); // Load playlist from source.
                // A cancelled header read sets no status here and returns null; a failed one
                // sets ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else if (!loader.isCancelled()) {
                    long ageMillis = now - loader.timestamp;
                    // Example: a maximum of 86,400,000 ms and a playlist written 25 hours ago give
                    // an age of 90,000,000 ms, so STALE and no playlist.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE); // Load expired.
                    else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the most recently loaded and, optionally, expanded playlist.
     * @return The most recently loaded and, optionally, expanded playlist.
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether, from the <code>IntentService</code> load status, we are currently
     * expanding a playlist.
     *
     * @param context The context wrapper from which the load status is read.
     * @return <code>true</code> if the load status indicates that we are currently expanding
     * a playlist; <code>false</code> otherwise.
     */

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether, from the <code>IntentService</code> load status, we are currently
     * loading or expanding a playlist.
     *
     * @param context The context wrapper from which the load status is read.
     * @return <code>true</code> if the load status indicates that we are currently loading
     * or expanding a playlist; <code>false</code> otherwise.
     */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether, from the <code>IntentService</code> load status, we are currently
     * saving or expanding a playlist.
     *
     * @param context The context wrapper from which the load status is read.
     * @return <code>true</code> if the load status indicates that we are currently saving
     * or expanding a playlist; <code>false</code> otherwise.
     */

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Constructs an instance of <code>Audio473185_PlaylistManager</code>. The broadcast
     * manager is not defined until the service instance is created.
     *
     */

    public Audio473185_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio473185_PlaylistManager");
    }

    /**
     * Called by the system when the service is first created. Defines a broadcast
     * manager for this service.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is destroyed. Cancels the loader, unless
     * a save is in progress, and the expander if they are still working.
     */

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a loading or saving loader is marked cancelled. The
        // expander is cancelled only while pending or running.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles a cancel request as soon as it arrives: sets the cancel flag, cancels
     * the loader and the expander and stops the service.
     *
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread, so a cancel acts while onHandleIntent is
                // still busy on the worker thread, instead of waiting in the queue.
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf with no start id stops the service even with intents still queued.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued by super. onHandleIntent ignores cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles each Intent request sent to this service, to load, expand or save a
     * playlist, and broadcasts the result or any error.
     *
     * @param intent The input intent which describes the action to be performed.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before the filename is checked, so readers see LOADING at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once. When the filename was null, the error
                // broadcast has no filename extra.
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }

                Playlist result = loadPlaylist(file, maxAgeMillis);
                // Any cancel reports the load as CANCELLED_LOADING, even when a playlist was read.
                // This includes an expander left cancelled by an earlier expand in this instance.
                if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (result != null) {
                        if (result != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = result;
                        resultIntent.putExtra(EXTRA_FILENAME, file);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name, such as STALE, NOT_FOUND or ERROR_LOADING, tells
                        // receivers why nothing was loaded.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, file);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy means a later setCurrentPlaylist does not change the playlist
                // being expanded. Its id names it in error broadcasts.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist result = null;
                    String id = playlist.id;
                    // An absent id gives 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String file = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = "".equals(file) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // The expander is built from id and name only, so the other
                                    // metadata is copied from the source playlist.
                                    expander.description = playlist.description;
                                    expander.created = playlist.created;
                                    expander.author = playlist.author;
                                    expander.modified = playlist.modified;
                                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist. The broadcast carries its id.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                            final Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                            // Saving runs after the broadcast on the same worker thread. It
                            // replaces the EXPANDED status with SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (save)
                                savePlaylist(result, file);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Saves a given playlist to the given filename and broadcasts the result.
     *
     * @param playlist The playlist to be saved to file.
     * @param file The name of the file to which the playlist is to be saved.
     */

    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the field so that a cancel request reaches it. onDestroy leaves it running
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, file);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, file);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();

            // Fall through to failure
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Sets the status of the playlist manager and writes it to the shared preferences.
     *
     * @param status The value to be written to the status field.
     */

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
            getSharedPreferences(
                    "com.ixmevan.suararingthonmebayilucu.Audio473185.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error regarding the current operation.
     *
     * @param file The filename having the error, if any.
     * @param id Identifies the current playlist, if any.
     */

    private void broadcastError(String file, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name always goes with the error. The filename and playlist id are added only
        // when not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
            intent.putExtra(EXTRA_FILENAME, file);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }
}
