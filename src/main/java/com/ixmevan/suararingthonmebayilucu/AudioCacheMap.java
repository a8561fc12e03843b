/*
 * Holds the per-uri cache items of one cache file and serializes them with data streams. Setters
 * create an item on first use and then report the key's new state to statusListener. Getters
 * return CacheItem.empty() for unknown keys and never add one. All item access is synchronized on
 * the map.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file, by key (the uri). Thread-safe: the loader, saver, updater and the
 * screens' sync tasks use maps off the main thread. Every change is told to statusListener.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * A shared map with no listeners and no items.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the downloaded files, set by AudioCacheService.onCreate. */
	static String folder;

	AudioCacheCallback.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys yield the shared empty item rather than null, so isCached and getState need
		// no null check.
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	String getFolder()
	{
		return folder;
	}

	/**
	 * A name that is not a key is taken as a file name in the folder: the screens check the files
	 * of their items this way.
	 */
	synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		// When folder is null, File uses the name alone. Otherwise, a folder of "/data/files" and
		// an unknown key "a.mp3" give "/data/files/a.mp3".
		return new File(folder, item != null ? item.filename : key).getPath();
	}

	String generateFilename(String key)
	{
		// The key's hash is printed as eight hex digits, negative hashes included, so urls ending
		// in the same segment get different names. For example, a hash of 255 and a url ending in
		// song.mp3 give "000000ff_song.mp3".
		return String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
	}

	synchronized void setState(String key, CacheItem.CacheState state)
	{
		item(key).state = state;
		changed(key);
	}

	synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
		changed(key);
	}

	synchronized void setFilename(String key, String filename)
	{
		item(key).filename = filename;
		changed(key);
	}

	synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
		changed(key);
	}

	/** The items of other replace those of this map under the same keys. */
	void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		synchronized (other)
		{
			// The other map's items are copied under its own lock, so the loop below needs only
			// this map's lock and the two locks are never held together.
			others = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : others.entrySet())
			{
				CacheItem from = entry.getValue();
				// Fields are copied rather than the CacheItem objects, so the two maps never share
				// an item. Merged keys are not reported to statusListener.
				CacheItem to = item(entry.getKey());
				to.state = from.state;
				to.cached = from.cached;
				to.filename = from.filename;
				to.progress = from.progress;
			}
		}
	}

	/** Format of the cache files: the item count, then key, state name, cached, filename, progress of each. */
	synchronized void write(DataOutputStream out) throws IOException
	{
		// The count comes first because read uses it to know how many records follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.filename);
			out.writeInt(item.progress);
		}
	}

	synchronized void read(DataInputStream in) throws IOException
	{
		// Records go through item(), so keys already present are overwritten in place and the map
		// is not cleared first. A count of zero or less reads nothing, and statusListener is not
		// told.
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = item(in.readUTF());
			// valueOf throws IllegalArgumentException for an unknown name, which the loader and
			// updater catch.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.filename = in.readUTF();
			item.progress = in.readInt();
		}
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key)
	{
		// This runs while the calling setter still holds the map's lock, so the listener executes
		// inside it on the caller's thread.
		if (statusListener != null)
			statusListener.onStatusChanged(key, items.get(key).state);
	}
}
