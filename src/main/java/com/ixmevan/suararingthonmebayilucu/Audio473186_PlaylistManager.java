/*
 * Runs playlist work on an IntentService worker thread. ACTION_LOAD reads a saved playlist and
 * checks its age; ACTION_EXPAND builds a larger playlist from the current one plus four
 * string-array resources and can then save it; ACTION_SAVE writes the current playlist to a file;
 * ACTION_CANCEL stops a load or expansion from onStartCommand. Each step records a PlaylistStatus
 * in a field and in shared preferences, and the static helpers read that back without a service
 * instance. Results go out as local broadcasts. The last loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so a LOAD must come before them.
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

public class Audio473186_PlaylistManager extends IntentService {

	/**
	 * Action strings matched in onHandleIntent and onStartCommand; each is the prefix plus a
	 * suffix, so actions and broadcasts share one namespace.
	 */
	public static final String ACTION_PREFIX = "com.ixmevan.suararingthonmebayilucu.Audio473186.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Broadcasts go only through LocalBroadcastManager, so only receivers registered in this
	 * process get them; each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name(), taken from the status field at the moment of sending.
	 */
	public static final String EXTRA_STATUS = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Longest allowed age of a loaded playlist in milliseconds; zero or less turns the age check
	 * off, and an intent without this extra gets one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixmevan.suararingthonmebayilucu.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread, where intents are handled one at a time
	 * in arrival order.
	 */
	public Audio473186_PlaylistManager() {
		super("Audio473186_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a saved
	 * playlist however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Audio473186_PlaylistManager.ACTION_LOAD, null,
				context, Audio473186_PlaylistManager.class);
		intent.putExtra(Audio473186_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio473186_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
	 * main thread, mark it cancelled; a save also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh enough; every other
	 * outcome returns null with the reason left in status. With maxAgeMillisecs of one day
	 * (86,400,000), a file stamped two hours before now has age 7,200,000 and is read as FRESH,
	 * while one stamped 25 hours before has age 90,000,000 and is only marked STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(Audio473186_PlaylistManager.this, filename);
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					// A timestamp later than now gives a negative age, which fails the check
					// unless the limit is off.
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(Audio473186_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException extends IOException and is caught first, so a missing file
				// is told apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus stored, possibly from another service instance; missing
	 * preferences or a missing key give UNKNOWN. Values round-trip through name() and valueOf, so
	 * renaming a PlaylistStatus constant makes an old stored value throw IllegalArgumentException
	 * here.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences("com.ixmevan.suararingthonmebayilucu.Audio473186.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String statusString =
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Mirror of the stored status; broadcastError and the NOT_LOADED broadcast send its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; it is set only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return Audio473186_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio473186_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it records SAVED, broadcasts
	 * PLAYLIST_SAVED with the filename and returns early; a rejected argument or an IOException
	 * falls through to ERROR_SAVING and BROADCAST_ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(Audio473186_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio473186_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored value is in place when this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				getSharedPreferences("com.ixmevan.suararingthonmebayilucu.Audio473186.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, plus the filename and playlist id only when they are given;
	 * callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio473186_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio473186_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio473186_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio473186_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Set from onStartCommand on the main thread and read on the worker, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the playlist that has been loaded or expanded most recently.
	 * @return The current Playlist object; may return null.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio473186_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks read the stored status, not a live service, so any component holding a context
	 * can call them.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio473186_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio473186_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio473186_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress runs on; a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio473186_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports the work while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio473186_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						Audio473186_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any source, including an expander cancelled earlier, turns the
					// result into CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastLoadedIntent = new Intent();
								broadcastLoadedIntent.setAction(
										Audio473186_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast so receivers
								// calling getCurrentPlaylist see the new one.
								Audio473186_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastLoadedIntent.putExtra(
										Audio473186_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastLoadedIntent.putExtra(
										Audio473186_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastLoadedIntent);
							}
						} else {
							// A null result without cancellation carries its reason in
							// EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
							final Intent broadcastNotLoadedIntent = new Intent();
							broadcastNotLoadedIntent.setAction(
									Audio473186_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastNotLoadedIntent.putExtra(
									Audio473186_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastNotLoadedIntent.putExtra(
									Audio473186_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastNotLoadedIntent);
						}
					}
				} else {
					// A null or empty filename is reported through BROADCAST_ERROR rather than
					// PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audio473186_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist =
						Audio473186_PlaylistManager.getCurrentPlaylist();
				// Expansion starts from the playlist kept by an earlier load or expansion; without
				// one it ends as ERROR_EXPANDING with no playlist id.
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// All four array ids must be supplied; a missing extra yields 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(
							Audio473186_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Audio473186_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Audio473186_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Audio473186_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							Audio473186_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still passes here and is then
					// rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(Audio473186_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the intent at once, without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist, then the tracks
								// from the four arrays are added before build.
								expander.description = currentPlaylist.description;
								expander.version = currentPlaylist.version;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expandedPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// Checked after building, so a cancel during addTracks or build discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService learns of the expansion before the broadcast and before
							// any save.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										Audio473186_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio473186_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(
										Audio473186_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving uses the expanded playlist directly, not the static field,
							// and reports through savePlaylist's own broadcasts.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio473186_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist reads the static current playlist, so a load or expansion must have
				// run earlier in this process.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio473186_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(Audio473186_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio473186_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that the worker is still running.
		if (intent != null &&
				Audio473186_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super still queues the CANCEL intent; onHandleIntent receives it and does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
