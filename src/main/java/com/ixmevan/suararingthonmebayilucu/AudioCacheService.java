package com.ixmevan.suararingthonmebayilucu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback
{
	/**
	 * Shared by every service instance for the life of the process, so a map registered here can
	 * be found again by switchCache after the service that built it is destroyed. It is created
	 * lazily on the first put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		// Empty or null names are ignored. A null map removes the entry instead of storing it,
		// because ConcurrentHashMap rejects null values.
		if (filename == null || filename.length() == 0) return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		if (cacheMaps == null) return;
		if (cacheMap != null)
			cacheMaps.put(filename, cacheMap);
		else
			cacheMaps.remove(filename);
	}

	/**
	 * Returns null for an empty name, before the first put, or when nothing is registered under
	 * the name. switchCache relies on that null to decide whether to build a new map.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() == 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(filename);
	}


	/**
	 * Name of the cache file the in-memory map belongs to. Empty means none has been chosen yet,
	 * and setCurrent then merges into the first file picked.
	 */
	private String currentFilename = "";
	/**
	 * Name whose save is in flight, or empty when idle. startSaver refuses a second save of the
	 * same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Name whose plain load is in flight, or empty when idle. Loads started by loadAndMerge do not
	 * set it.
	 */
	private String loadingFilename;
	/**
	 * A load to start as soon as the in-flight save reports back, whatever the outcome. It is
	 * cleared once that load starts.
	 */
	private String nextFilename = "";

	/**
	 * isChanged compares these two. For example, a change at 1000 ms and a save at 900 ms means
	 * unsaved data. A save started at 1200 ms clears it once it completes.
	 */
	private long lastChangeTime;
	/**
	 * Stays 0 until the first completed save, so any change made before then counts as unsaved.
	 */
	private long lastSaveTime;

	/**
	 * Turns deletions reported by the map into DELETED broadcasts, or into ERROR broadcasts that
	 * carry a readable message naming the path. The same instance is handed to each map that
	 * becomes current.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
		public final void onDelete(String key, String path, boolean success)
		{
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created together with the service. onCreate replaces it only if it is null or the shared
	 * EMPTY map, and onDestroy sets it to null, so every accessor below checks for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

	/**
	 * Optional extra listener that is called after the broadcast. When it is null, only the
	 * broadcast goes out.
	 */
	private AudioCacheCallback.StatusListener externalListener;
	/**
	 * Attached to whichever map is current, so only state changes on the current map mark the
	 * cache as changed and reach other components.
	 */
	private AudioCacheCallback.StatusListener mapStatusListener = new AudioCacheCallback.StatusListener()
	{
		public final void onStatusChanged(String key, CacheItem.CacheState state)
		{
			// Mark the time of this state change, so we know if we need to save the cache map later
			lastChangeTime = System.currentTimeMillis();
			// Broadcast the status change
			Intent intent = new Intent();
			intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state travels as its enum name, so a receiver can turn it back with
			// CacheItem.CacheState.valueOf.
			intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.STATUS", state.name());
			intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			// Call the external listener if there is one
			if (externalListener != null)
			{
				externalListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Posts progress updates under the same id that startForeground uses, so they replace the
	 * foreground notification instead of adding a new one.
	 */
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate. All traffic with the helper services and clients goes through this
	 * in-process manager, so the broadcasts stay inside the app.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Downloads started by download() that have not yet ended. For example, two starts take it 0
	 * to 1 to 2. The first DOWNLOADED takes it to 1 and the service stays in the foreground; the
	 * second takes it to 0, triggers a save if anything changed, and leaves the foreground.
	 */
	private int activeDownloads;


	// Keep track of files which are being downloaded by the File Downloader service
	private Set<String> pendingDownloads;

	/**
	 * Built once and reused, so each progress update changes text and progress on the same
	 * notification. The channel id "audio_cache" matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder notificationBuilder;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a binder that holds this instance, so bound clients call the public
		// methods below directly on the main thread.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		/*
		 * Return true so onRebind(Intent) will be called for next clients.
		 */
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The fields set here must be in place before any download: download() checks
		// NetworkUtils.isAvailable, and maps build their paths under AudioCacheMap.folder.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NetworkUtils.context = getApplicationContext();
		AudioCacheMap.folder = new File(getFilesDir(), "audio_cache").getPath();

		// Create notification channel (Oreo +)
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			// On Android O and later, a notification needs an existing channel. This channel is
			// low importance, hidden on the lock screen, and has no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Swaps the shared EMPTY sentinel for a map of this service's own, so that listeners are
		// never attached to the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(cacheListener);
		}
		// Attached before any switch, so changes made before a cache file is chosen are still
		// timestamped and broadcast.
		cacheMap.statusListener = mapStatusListener;

		// Each receiver is registered only while its field is null, and onDestroy unregisters it
		// and sets the field back to null, so the two stay paired.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// An empty string marks that no save is in flight. The saver receiver compares
				// reply names against this value.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// An empty string marks that no plain load is in flight.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// The service is starting, due to a call to startService()
		final String intentAction = intent.getAction();
		// START and SET_ITEM only bring the service up, so that later actions and bound calls find
		// it running.
		if (intentAction.equals("com.ixmevan.suararingthonmebayilucu.AudioCache.action.START"))
		{
		}
		else if (intentAction.equals("com.ixmevan.suararingthonmebayilucu.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
			// An empty FILENAME falls back to the current file. If both are empty, startSaver
			// ignores the empty name and nothing is saved.
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
			// completed save. For example, a change at 1000 and a save at 1200 means no save.
			if (onlyIfChanged==false || isChanged())
				saveCache(filename);
		}
		else if (intentAction.equals("com.ixmevan.suararingthonmebayilucu.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0))
				filename = currentFilename;
			// Empty names and a name already loading are ignored inside startLoader.
			startLoader(filename);
		}
		else if (intentAction.equals("com.ixmevan.suararingthonmebayilucu.AudioCache.action.SET_ITEM"))
		{
		}
		else if (intentAction.equals("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT");
			// The result is dropped. A false result only means there was no map, the URI was
			// empty, or the network was unavailable.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (intentAction.equals("com.ixmevan.suararingthonmebayilucu.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// If the system kills the service, it does not restart it. Work resumes only when a client
		// starts or binds it again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed before the final save. The SAVED reply for that save is therefore
		// never received, and lastSaveTime is not updated for it.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// startSaver registers the map in the static registry before this method sets cacheMap to
		// null, so the map stays reachable by name after the service is gone.
		saveCurrentIfChanged();

		if (cacheMap != null)
		{
			// Cleared because the map may live on in the static registry, and its callbacks must
			// not reach a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	/**
	 * After onDestroy the map is null, and callers get CacheItem.empty() instead of null.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		else
			return CacheItem.empty();
	}

	/**
	 * There are three cases. If the name is already current, nothing happens. If no file is
	 * current yet, the items gathered so far are merged into the chosen file. Otherwise the old
	 * map is registered and saved under its old name, then the switch happens without merging. For
	 * example, with "a" current, setCurrent("b") saves the map as "a", then reuses or loads "b".
	 */
	public final void setCurrent(String filename)
	{
		if (filename.length()==0) return;
		// With no map at all, nothing can be saved, so the code goes straight to the switch.
		if (cacheMap != null)
		{
			// Is it already current?
			if (filename.equals(currentFilename)) return;
			// No current cache yet: switch and merge the current data into the new one
			if (currentFilename == null || currentFilename.length() <= 0)
			{
				switchCache(filename, true);
				return;
			}
			// Save current before current is switched
			putCacheMap(currentFilename, cacheMap);
			// The save completes asynchronously; the switch below does not wait for it.
			saveCache(currentFilename);
		}
		switchCache(filename, false);
	}

	/**
	 * Stores "notfound_" plus the filename as true in the "AudioCacheService" preferences.
	 * loadAndMerge reads that key to skip files that are known to have nothing to merge. apply()
	 * writes the change in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length()==0)
			return;
		final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_"+filename, true);
		editor.apply();
	}

	/**
	 * Asks whether the item is flagged as cached, not whether the file exists on disk. download()
	 * checks the disk separately. Returns false after onDestroy.
	 */
	public final boolean isInCache(String key)
	{
		if (cacheMap != null)
			return cacheMap.isCached(key);
		else
			return false;
	}

	/**
	 * True when the current map tracks the key in any state. The downloader receiver uses the same
	 * test to accept replies that belong to other cache files.
	 */
	public final boolean hasItem(String key)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(key);
		else
			return false;
	}

	/**
	 * Requests no overwrite, no autoplay and no follow-up intent. The result has the same meaning
	 * as download's result.
	 */
	public final boolean startDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when it is already cached and its file exists
	 * (announced as ALREADY_IN_CACHE), or when a new download starts. Returns false when there is
	 * no map, the URI is empty, or there is no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean playNow, PendingIntent playAfter)
	{
		// Already being downloaded
		if (isPending(fromUri))
		{
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// Check whether the requested file already exists in the cache
			if (overwrite == false && cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getPath(fromUri);
				File f = new File(toPath);
				if (f.exists())
				{
					// Track the file in the cache
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
					// Tell everyone the file is ready
					Intent intent = new Intent();
					intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
					intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			if (NetworkUtils.isAvailable())
			{
				// The item is marked QUEUED before the request goes out, so cancelDownload can act
				// on it right away.
				cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
				// Ensure folder exists
				File dir = new File(cacheMap.getFolder());
				// The result of mkdirs is ignored; it also returns false when the folder already
				// exists.
				dir.mkdirs();
				// Generate destination filename
				String filename = cacheMap.generateFilename(fromUri);
				// Add tracked item with that name
				cacheMap.setFilename(fromUri, filename);
				// Construct file downloader Service
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
				// getPath depends on the filename set just above, so setFilename must run first.
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", cacheMap.getPath(fromUri));
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", playNow);
				// Pass currentFilename to downloader, so it can pass it back as a way to route responses
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUDIO_CACHE_FILENAME", currentFilename);
				// The downloader receives the request time along with the request.
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TIMESTAMP", System.currentTimeMillis());
				if (playAfter != null)
					downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT", playAfter);
				downloadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.OVERWRITE", overwrite);
				// Reject responses of these types
				ArrayList<String> list = new ArrayList<>();
				list.add("text/html");
				// A text/html reply is rejected, which covers an error page returned in place of
				// audio.
				downloadIntent.putStringArrayListExtra("com.ixmevan.suararingthonmebayilucu.extra.UNACCEPTABLE_MIME_TYPES", list);
				// Counted only here, where a download really starts, so every count is released later.
				// Show the download notification and keep the service in the foreground
				Notification n = getDownloadNotificationBuilder().setContentText("").build();
				// Both branches add one and call startForeground with the same notification id, so
				// all downloads share one notification. For example, with 2 downloads running, a
				// third makes the count 3.
				if (activeDownloads==0)
				{
					activeDownloads = 1;
					startForeground(R.id.audio_download_notification, n);
				}
				else
				{
					activeDownloads = activeDownloads + 1;
					startForeground(R.id.audio_download_notification, n);
				}
				// Start the download!
				startService(downloadIntent);
				// The URI is added only after the request is sent. It is removed again by the
				// DOWNLOADED, CANCELLED or ERROR handling.
				addPending(fromUri);
				return true;
			}
			else
			{
				// Not downloading
				return false;
			}
		}
		else
		{
			// Not downloading
			return false;
		}
	}

	/**
	 * Makes the cache map of the given filename current.
	 * A map already held in memory is reused (and, if mergeCurrent is true, the current data is merged into it);
	 * otherwise a new map is created (taking in the current data in the same way) and its saved data is loaded.
	 */
	private void switchCache(String filename, boolean mergeCurrent)
	{
		// If we already have the cacheMap for this file, use that one, otherwise make a new one
		AudioCacheMap newMap = getCacheMap(filename);
		if (newMap == null)
		{
			// Make new map
			AudioCacheMap currentMap = cacheMap;
			// The new map gets the delete listener through its constructor and the status listener
			// on the next line, so its changes are handled like those of any current map.
			cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = mapStatusListener;
			// Copy across the data from current if necessary; the loaded data takes it in later
			if (mergeCurrent && currentMap != null)
				cacheMap.mergeFrom(currentMap);
			// Put this map in the cache of maps
			putCacheMap(filename, cacheMap);
			// Load any saved data for this filename
			startLoader(filename);
		}
		else
		{
			// Switch out delegates
			newMap.deleteListener = cacheListener;
			newMap.statusListener = mapStatusListener;
			// Copy across the data from current if necessary
			if (mergeCurrent==true && cacheMap != null && newMap != cacheMap)
				newMap.mergeFrom(cacheMap);
			// Switch
			cacheMap = newMap;
		}

		// Set last. The load started above replies asynchronously, and the LOADED handler compares
		// the reply's name with this field.
		currentFilename = filename;
	}

	/**
	 * Loads another cache file so its data can be folded into the current cache. The loader
	 * receiver then merges the current data into the loaded map, makes that map current under
	 * currentFilename, deletes the merged file and marks it as not found.
	 */
	public final void loadAndMerge(String filename)
	{
		if (filename.length() > 0)
		{
			boolean doAttempt = true;
			// First check if it is marked notFound in SharedPreferences
			if (filename != null && filename.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
					doAttempt = prefs.getBoolean("notfound_"+filename, false) == false;
			}
			// Ensure it isn't the file of the current cache
			if (doAttempt && filename.equals(currentFilename)) doAttempt = false;
			if (doAttempt)
			{
				// The loader is started directly, not through startLoader, so loadingFilename
				// stays untouched and plain loads are not blocked.
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME", filename);
				loadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.MERGE_AND_DELETE", true);
				// This shall be picked up in the loader receiver below
				startService(loadIntent);
			}
		}
	}

	/**
	 * Returns an empty string after onDestroy.
	 */
	public final String getPath(String key)
	{
		if (cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}

	/**
	 * The setters below do nothing once onDestroy has set the map to null.
	 */
	public final void setItemStatus(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null)
			cacheMap.setState(key, state);
	}

	public final void setItemCached(String key, boolean cached)
	{
		if (cacheMap != null)
			cacheMap.setCached(key, cached);
	}

	public final void setItemProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	/**
	 * Saves the current map under the given name, which need not be currentFilename. setCurrent
	 * uses this to save under the old name just before it switches.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING items. activeDownloads and the pending set change only
	 * when a CANCELLED reply comes back, not here.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length()>0)
		{
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if (state == CacheItem.CacheState.QUEUED
			|| state == CacheItem.CacheState.DOWNLOADING)
			{
				// Sent to FileDownloader with the current cache name, so the reply can be routed
				// the same way a download reply is.
				Intent cancelIntent = new Intent("com.ixmevan.suararingthonmebayilucu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Acts only when there is a map, a non-empty URI, an available network, and an item flagged as
	 * cached. It returns true in that case even when the path is empty or the file is already
	 * gone, and false otherwise.
	 */
	public final boolean deleteCached(final String fromUri)
	{
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cacheMap.isCached(fromUri))
		{
			final String path = cacheMap.getPath(fromUri);
			if (path != null && path.length() > 0)
			{
				File f = new File(path);
				if (f.exists())
				{
					// The callback resets the item and broadcasts DELETED only if the file was
					// removed; otherwise it broadcasts an ERROR with a message naming the path.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.TaskCallback()
					{
						public final void onResult(boolean success)
						{
							if (success)
							{
								cacheMap.setCached(fromUri, false);
								cacheMap.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							}
							else
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					});
					task.execute(path);
					// Returns before the deletion finishes; the result arrives later through the
					// callback.
					return true;
				}
				else
				{
					// The file is already gone: just reset the item
					cacheMap.setCached(fromUri, false);
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String fromPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI", fromUri);
		// The deleted path is sent under the TO_PATH key, the same key the download broadcasts
		// use.
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH", fromPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is empty, so listeners cannot tell from this broadcast which item failed.
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	// Tells us if a file is flagged as being downloaded by the File Downloader service (and therefore expected to arrive)
	final boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	private void addPending(String fromUri)
	{
		// Created lazily. The receivers set it back to null once it is empty, and isPending treats
		// null as empty. Adding a URI already in the set changes nothing.
		if (pendingDownloads==null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	private NotificationCompat.Builder getDownloadNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle( getString(R.string.status_downloading) )
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker( "" )
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Asks the AudioCacheUpdater to record a download in the cache file it was requested for
	private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent)
	{
		// All three values are required. Without a cache name, a key and a path, the updater would
		// have nowhere to record the download.
		if (cacheFilename == null || cacheFilename.isEmpty()
			|| key == null || key.isEmpty()
			|| path == null || path.isEmpty())
			return;
		Intent updateIntent = new Intent("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		// Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT. The three explicit
		// extras that follow overwrite any copied values under the same keys.
		if (sourceIntent != null)
			updateIntent.putExtras(sourceIntent.getExtras());
		updateIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updateIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.KEY", key);
		updateIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.PATH", path);
		// On Android O and later, a service started this way must call startForeground shortly
		// after it starts.
		ContextCompat.startForegroundService(this, updateIntent);
	}

	// Receives broadcasts from the FileDownloader service
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Tell apart events for downloads requested by the current cache
			String cacheFilename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.AUDIO_CACHE_FILENAME");
			// The name each download request carried comes back in the reply. A reply counts as
			// current only when it names the file that is current now, so replies from before a
			// switch are handled as belonging to another file.
			final boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));
			if ("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0)
				{
					// Replies are also accepted when the current map already tracks the URI, for
					// example after a merge brought the item in.
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH");
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Adding to the set is idempotent, so a URI that download() started stays
						// a single entry.
						addPending(fromUri);
						// Rebroadcast the event
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						// The item is marked cached before its state changes, so listeners
						// notified of DOWNLOADED already see it as cached.
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Optionally play the file
						final boolean autoplay = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null)
							{
								// A PendingIntent that its owner has cancelled is skipped
								// silently.
								try { autoplayPendingIntent.send(); } catch (PendingIntent.CanceledException ignore) {}
							}
						}
						// Computed before the removal below, because the removal would make
						// isPending return false.
						final boolean wasPending = isCurrent || isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasPending)
						{
							activeDownloads = activeDownloads - 1;
							// The count is clamped at zero. The last download to end saves changed
							// data, then leaves the foreground and removes the notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file. The updater records it there,
					// and its SAVED reply settles the pending entry and the counter.
					if (!isCurrent)
					{
						// The download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH");
						startUpdater(cacheFilename, fromUri, toPath, intent);
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.ixmevan.suararingthonmebayilucu.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixmevan.suararingthonmebayilucu.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.TO_PATH");

						String displayName;
						if (toPath != null && toPath.length()>0)
						{
							// Show only the file name part of the path
							displayName = toPath;
							{
								// Keeps only the text after the last slash, falling back to a
								// backslash. For example, "dir/x.mp3" becomes "x.mp3". A path with
								// neither separator is shown whole.
								int pos = displayName.lastIndexOf('/');
								if (pos < 0)
									pos = displayName.lastIndexOf('\\');
								if (pos >= 0)
									displayName = displayName.substring(pos + 1);
							}
						}
						else
							displayName = "";

						// Call setProgress on the notification and post it
						Notification notification = getDownloadNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						// The state is set for any accepted reply, but the counter drops only for
						// downloads counted here or sent by the current cache.
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
						if (isCurrent || isPending(fromUri) )
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads = activeDownloads - 1;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FROM_URI");
				if (fromUri != null && fromUri.length()>0)
				{
					if (isCurrent || cacheMap.hasItem(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

						String msg = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE");
						// A reply without a message falls back to the generic ERROR broadcast,
						// whose FILE extra is empty.
						if (msg != null && msg.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.ERROR_MESSAGE", msg);
							errorIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						// Same bookkeeping as a completed download: clear the pending entry, drop
						// the count, and on zero save and leave the foreground.
						if (isCurrent || isPending(fromUri))
						{

							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							activeDownloads = activeDownloads - 1;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// Receives broadcasts from the AudioCacheSaver service
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				// Only the reply for the save in flight counts; replies for other names are
				// ignored.
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a completed save moves lastSaveTime, to the time the save started, so a
					// change made while it ran still counts. After a cancelled or failed save,
					// isChanged stays true.
					lastSaveTime = intent.getLongExtra("com.ixmevan.suararingthonmebayilucu.extra.TIMESTAMP", 0);
					// Announced before savingFilename is cleared, so the broadcast carries the
					// name that was saved.
					broadcastSaved(savingFilename);
					savingFilename = "";

					// A load that was deferred behind this save starts now. The cancelled and
					// error cases below do the same without updating lastSaveTime.
					if (nextFilename != null && nextFilename.length() > 0)
					{
						startLoader(nextFilename);
						nextFilename = "";
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				if (savingFilename != null && savingFilename.equals(filename))
				{
					broadcastCancelled(savingFilename);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0)
					{
						startLoader(nextFilename);
						nextFilename = "";
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				if (savingFilename != null && savingFilename.equals(filename))
				{
					broadcastError();
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0)
					{
						startLoader(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Saves under currentFilename. startSaver skips the save when that name is empty or when the
	 * same name is already being saved.
	 */
	private void saveCurrentIfChanged()
	{
		if (isChanged())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	private boolean isChanged()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Each field is non-null only while its receiver is registered with broadcastManager.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	// Receives broadcasts from the AudioCacheUpdater service
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// The updater stored a download into another cache file. This triggers autoplay if it
			// was requested, and settles the counter if the URI was counted here.
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.PATH");
					if (intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ixmevan.suararingthonmebayilucu.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null)
						{
							try { autoplayPendingIntent.send(); } catch (PendingIntent.CanceledException ignore) {}
						}
					}
					if (isPending(fromUri))
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads != null && pendingDownloads.isEmpty())
							pendingDownloads = null;

						broadcastDownloaded(fromUri, toPath);
						activeDownloads = activeDownloads - 1;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// Downloads not counted here are still announced as DOWNLOADED, but
						// activeDownloads stays as it is.
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}

			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.KEY");
				// Cancelled and failed updates send no broadcast; they only release the pending
				// entry and the count.
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{
					pendingDownloads.remove(fromUri);
					if (pendingDownloads != null && pendingDownloads.isEmpty())
						pendingDownloads = null;
					activeDownloads = activeDownloads - 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri))
				{

					pendingDownloads.remove(fromUri);
					if (pendingDownloads != null && pendingDownloads.isEmpty())
						pendingDownloads = null;

					activeDownloads = activeDownloads - 1;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	// Receives broadcasts from the AudioCacheLoader service
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Distinguishes a load started by loadAndMerge, which folds another file into
					// the current cache, from a plain load that replaces it.
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean success = false;

						// The current file cannot be merged into itself
						if (filename.equals(currentFilename) == false)
						{
							// Uses the map registered under the loaded name. If none is
							// registered, nothing is merged and no LOADED broadcast is sent.
							AudioCacheMap loaded = getCacheMap(filename);
							if (loaded != null)
							{
								// Reset the delegates on the loaded map
								loaded.deleteListener = cacheListener;
								loaded.statusListener = mapStatusListener;
								// Merge current cache into it
								if (loaded!=cacheMap && cacheMap != null)
									loaded.mergeFrom(cacheMap);
								// Make it the map of the current file
								cacheMap = loaded;
								// The merged map now stands for the current file, and the current
								// file's registry entry points to it.
								putCacheMap(currentFilename, cacheMap);
								// Delete the loaded file, mark it as not found, remove its map
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The callback ignores the result, so a failed deletion is not
									// reported.
									FileDeleteTask task = new FileDeleteTask(new MergedCacheDeleteCallback(AudioCacheService.this, path));
									task.execute(path);
								}
								// The file is marked as not found even if it was not on disk, so
								// loadAndMerge will not try it again.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
									cacheMaps.remove(filename);
								success = true;
							}
						}
						if (success)
						{
							// Marks the cache as changed, so the next saveCurrentIfChanged writes
							// the merged data under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// Switch to respond to load complete
						if (filename.equals(currentFilename))
						{
							// Takes the map registered under this name. If it differs from
							// cacheMap, the in-memory data is merged into it before it becomes
							// current.
							switchCache(filename, true);
							if (filename.equals(nextFilename))
								nextFilename = "";
							// The merged result differs from what is on disk, so it is marked
							// unsaved.
							lastChangeTime = System.currentTimeMillis();
							// Rebroadcast
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.MERGE_AND_DELETE", false);
				// For a merge load, a missing file is only recorded, and no error is broadcast.
				if (mergeAndDelete)
				{
					// Remember that there is nothing to merge from this file
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			if ("com.ixmevan.suararingthonmebayilucu.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ixmevan.suararingthonmebayilucu.extra.MERGE_AND_DELETE", false);
				// Errors on merge loads are dropped; only the plain load in flight reports an
				// error.
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Ignores empty names and a name that is already loading. For example, two quick calls for "a"
	 * start one load, and a second load of "a" can start only after a LOADED, CANCELLED,
	 * FILE_NOT_FOUND or ERROR reply clears loadingFilename.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length()>0 && filename.equals(loadingFilename) == false)
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME", filename);
			// Set before the request goes out, so the reply can be matched even if it arrives
			// quickly.
			loadingFilename = filename;
			startService(loadIntent);
			// The pending load of this file has now been started
			if (filename.equals(nextFilename))
				nextFilename = "";
		}
	}

	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		// Ignores an empty name, a missing map, and a name whose save is still in flight.
		if (filename != null && filename.length()>0 && cacheMap != null && filename.equals(savingFilename) == false)
		{
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The request carries only the name and a timestamp. The map itself stays reachable
			// through getCacheMap under that name.
			putCacheMap(filename, cacheMap);
			saveIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME", filename);
			// The SAVED reply's TIMESTAMP becomes lastSaveTime, so a change made after this moment
			// still counts as unsaved.
			saveIntent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.TIMESTAMP", System.currentTimeMillis());
			savingFilename = filename;
			// On Android O and later, the saver must call startForeground shortly after it starts.
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixmevan.suararingthonmebayilucu.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixmevan.suararingthonmebayilucu.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
}
