package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the cache file of that name
 * (in the app's private files) and broadcasts SAVED, ERROR, or CANCELLED when no map is registered
 * under the name any more. All extras of the request come back with the broadcast.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started as foreground services, so each shows a notification
	 * on the cache channel that AudioCacheService made, while it works.
	 */
	static void startForeground(Service service)
	{
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			map.writeTo(out);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
		String result = "CANCELLED";
		if (map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent done = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
