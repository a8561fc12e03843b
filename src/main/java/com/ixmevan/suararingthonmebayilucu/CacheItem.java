/*
 * Holds one cache entry's mutable fields with package access, so the cache code edits them in
 * place; empty() gives a fresh NONE entry on every call.
 */
package com.ixmevan.suararingthonmebayilucu;

/**
 * One entry of an AudioCacheMap: the item's state, whether its file is kept in the cache, the
 * file's name in the cache folder and the resume position.
 */
public class CacheItem
{
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	CacheState state = CacheState.NONE;
	boolean cached;
	String filename = "";
	int progress;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
