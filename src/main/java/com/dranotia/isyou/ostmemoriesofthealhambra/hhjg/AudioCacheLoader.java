package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (in the app's private files) into a map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED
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
		String fileName = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = read(this, fileName);
			if (stopped) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(fileName, map);
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent done = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
}
