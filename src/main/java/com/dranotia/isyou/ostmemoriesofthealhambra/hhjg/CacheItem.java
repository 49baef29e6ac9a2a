package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * What an AudioCacheMap knows of one track, found by its uri (the cache key): the state the
 * cache and the screens give it, whether its downloaded file is kept (persistent), where that
 * file lives and the playback position to resume from (progress).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem("");

	public final String uri;
	public CacheState state = CacheState.NONE;
	public boolean persistent;
	public String path = "";
	public int progress;

	public CacheItem(String uri)
	{
		this.uri = uri;
	}

	/** The one shared item that stands for "not in the cache". */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
