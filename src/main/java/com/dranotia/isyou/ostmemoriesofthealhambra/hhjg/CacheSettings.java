package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.os.Environment;

/**
 * The audio cache lives on the external storage (see AudioCacheMap.getDirectory), so what the
 * cache may do follows the state of that storage.
 */
public class CacheSettings
{
	/** Cached files can be read: the storage is mounted, even if only for reading. */
	public static boolean isCacheAllowed()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Files can be downloaded into the cache or deleted from it: the storage is writable. */
	public static boolean canDownload()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Queued tracks may start downloading. */
	public static boolean isQueueEnabled()
	{
		return canDownload();
	}
}
