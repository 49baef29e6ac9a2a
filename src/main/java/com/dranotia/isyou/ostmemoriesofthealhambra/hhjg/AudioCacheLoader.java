package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (in the app's private files) into a map, then on the main thread
 * registers it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED
 * when the service was stopped during the read. All extras of the request, MERGE_AND_DELETE among
 * them, come back with the broadcast.
 */
public class AudioCacheLoader extends IntentService
{
	private volatile boolean stopped;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			map.readFrom(in);
		} catch (IllegalArgumentException e) {
			throw new IOException("Unreadable cache file " + fileName, e);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
		String result = "LOADED";
		AudioCacheMap map = null;
		try {
			map = read(this, fileName);
			if (stopped) {
				result = "CANCELLED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		final Intent done = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		final AudioCacheMap loaded = "LOADED".equals(result) ? map : null;
		// The map is registered and its broadcast handled in one step on the main thread, so the
		// service has handled each earlier load before the next map is registered.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (loaded != null) {
					AudioCacheService.registerCacheMap(fileName, loaded);
				}
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcastSync(done);
			}
		});
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
}
