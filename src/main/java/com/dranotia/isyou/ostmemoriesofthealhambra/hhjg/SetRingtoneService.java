package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. Started with the track
 * (AUDIO_ITEM), its playlist folder in the assets (AUDIO_FOLDER) and the RingtoneManager type
 * (RINGTONE_TYPE), it registers a copy of the track, a bundled asset or a remote file, with the
 * media store in the shared Ringtones, Notifications or Alarms folder, writes the copy through
 * the media store and makes it the default sound of that type. It then broadcasts RINGTONE_SET,
 * or ERROR when the track cannot be read or stored, over LocalBroadcastManager. The screens check
 * the storage and WRITE_SETTINGS permissions first.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action;
		try {
			setSound(item, folder, type);
			action = RINGTONE_SET;
		} catch (IOException e) {
			action = ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Asset paths are relative to the playlist folder when it has one.
		String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
		// Opened first, so a track that cannot be read leaves nothing in the media store.
		try (InputStream in = item.isAsset() ? getAssets().open(path) : MetadataTask.open(new URL(item.uri)).getInputStream()) {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentResolver resolver = getContentResolver();
			Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
			// A copy set before as this sound is replaced. Before Android 10 the entry names the file itself.
			if (Build.VERSION.SDK_INT >= 29) {
				resolver.delete(media, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
						new String[] {directory + "/", name});
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				String file = new File(dir, name).getAbsolutePath();
				resolver.delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {file});
				values.put(MediaStore.MediaColumns.DATA, file);
			}
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = resolver.insert(media, values);
			if (uri == null)
				throw new IOException("The media store refused " + name);
			try (OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
	}
}
