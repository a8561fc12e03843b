/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to a private SharedPreferences file, so the static getStatus helpers can
 * answer from any Context without a running service. A loaded or expanded playlist becomes the
 * static current playlist, which a later expand uses as its base and a later save writes out.
 * Cancellation arrives through onStartCommand on the main thread, which flags the active loader
 * and expander; the worker thread checks those flags after each step.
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

public class Audio473188_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every ACTION_ and BROADCAST_ constant below begins with it,
     * while the EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_BASE = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Private, so within this class only createLoadIntent sets it (to 0); a load intent without it
     * falls back to DAY_IN_MILLIS in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Status is stored in this file under PREF_STATUS as the enum name, so it outlives the service
     * and is read back by getStatus.
     */
    public static final String PREFERENCES_FILE = "com.ixmevan.suararingthonmebayilucu.Audio473188.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; nothing in this class resets it, so later intents on this instance also see
     * it as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    public Audio473188_PlaylistManager() {
        super("Audio473188_PlaylistManager");
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_LOADING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, not the instance field, so it works without a live service. A
     * missing key gives UNKNOWN, and a status written before the service stopped stays until the
     * next setStatus. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        return ((sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE)) == null || !sharedPreferences.contains(PREF_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, playlistStatus.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on every failure path. Not found, read errors and a stale file each set their
     * own status, as does a failed open (ERROR_LOADING). A cancelled open returns null and leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            // Taken before load, so the time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // For a cancelled loader, onHandleIntent later sees loader.isCancelled() and reports
            // CANCELLED_LOADING itself.
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // a positive max age rejects files that are too old or dated in the future
            long age = now - this.loader.timestamp;
            // Example with the default DAY_IN_MILLIS (86,400,000): a file stamped 30 hours ago has
            // age 108,000,000, which exceeds the limit, so the result is STALE. A max age of 0
            // skips this check entirely.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.readPlaylist(this);
            // FRESH is set and AudioService notified here, while setCurrentPlaylist and the LOADED
            // broadcast happen afterwards in onHandleIntent.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // Kept apart from read errors so receivers of BROADCAST_PLAYLIST_NOT_LOADED can tell a
            // missing file from a failed read.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * The explicit component makes the intent start this service; max age 0 turns off the
     * staleness check, so the file loads however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473188_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first and commit writes synchronously, so a getStatus call made after
     * this returns sees the new value. If preferences or the editor are null, only the field
     * changes.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load, so a cancel arriving now flags this
        // save loader; onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            // The saved broadcast carries only the filename, with no playlist id or status.
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once before any intent is handled; every broadcast here goes through it, so
        // receivers must register with LocalBroadcastManager in this process.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is flagged
        // CANCELLED, which onHandleIntent reports as CANCELLED_LOADING.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before validation, so even a rejected request shows as
                // loading to getStatus until the error status replaces it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancelled load also returns null, so cancellation must be checked first or it
                // would be reported as NOT_LOADED. The expander check also catches an expand that
                // was cancelled earlier on this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // Carries the status that loadPlaylist set (NOT_FOUND, STALE or
                    // ERROR_LOADING), so receivers know why nothing loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the base for a later ACTION_EXPAND or
                    // ACTION_SAVE.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs an earlier load or expand to have set the static current
                // playlist; without one the request fails at once with ERROR_EXPANDING.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so error broadcasts name the playlist that was being
                // expanded.
                String playlistId = currentPlaylist.id;
                // A missing extra gives 0, which is not a valid resource id, and getStringArray
                // would then throw Resources.NotFoundException, so callers must supply all four
                // ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename still
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its description, artwork, category and author, then takes its tracks
                        // from the four string arrays.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = currentPlaylist.description;
                            this.expander.artwork = currentPlaylist.artwork;
                            this.expander.category = currentPlaylist.category;
                            this.expander.author = currentPlaylist.author;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a built result, so a playlist that finished
                // just as a cancel arrived is discarded and never becomes current.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs inside the same intent, so the status moves from EXPANDED to
                    // SAVING to SAVED or ERROR_SAVING, and receivers get the expanded broadcast
                    // before the save result.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this intent is handled, which may be an
                // expanded one from an earlier intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf with no id asks the system to stop the service; onDestroy then cancels any
            // loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
