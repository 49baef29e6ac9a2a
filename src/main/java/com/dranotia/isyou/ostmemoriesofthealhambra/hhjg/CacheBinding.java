package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * What a screen holds of the bound AudioCacheService.
 */
public interface CacheBinding
{
	/** Hears every state set on the active cache map. */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
