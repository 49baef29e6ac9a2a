package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: in the map registered under
 * that name if there is one, else in the map read from the file, and writes the file. It
 * broadcasts SAVED, ERROR, or CANCELLED when the downloaded file is gone and there is nothing to
 * record. All extras of the request, the autoplay ones among them, come back with the broadcast.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.KEY");
		String path = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PATH");
		String result = "CANCELLED";
		if (new File(path).exists()) {
			try {
				AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
				if (map == null) {
					map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
				}
				map.setPath(key, path);
				map.setPersistent(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
