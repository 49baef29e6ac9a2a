/*
 * Checks that SetRingtoneService copies an asset track into the media store as a ringtone,
 * notification or alarm sound and reports the outcome by broadcast. MediaStoreProvider is
 * registered under MediaStore.AUTHORITY. It records each insert, numbers entries from 1 and backs
 * each with a file in the app's files folder, so a test can read back the written bytes. setSound
 * starts the service with the extras the screens send and idles every looper, so its worker and
 * broadcast have finished before the asserts. The broadcasts list from AppHost.listen then holds
 * the RINGTONE_SET or ERROR actions in the order they were sent.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/** The device's media store: keeps each inserted entry's file under the app's files folder. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Values in insert order; the entry at index i got id i + 1.
		 */
		final List<ContentValues> inserted = new ArrayList<>();

		File file(Uri uri) {
			// The file depends only on the id at the end of the URI, so any URI with that id
			// reaches the same file.
			return new File(getContext().getFilesDir(), "media-" + ContentUris.parseId(uri));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// The first insert gets id 1, the second 2, which the test rebuilds as i + 1 on the
			// external audio URI.
			return ContentUris.withAppendedId(uri, inserted.size());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The service's writes through the returned descriptor land in the media-<id> file.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports audio/mpeg.
			return "audio/mpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private MediaStoreProvider mediaStore;

	@Before
	public void setUp() {
		// Registering under the media store's authority sends the service's inserts and file opens
		// to this provider; setUp runs before each test, so each test starts with a fresh
		// provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// The empty prefix makes the listener match the two action names as given.
		broadcasts = AppHost.listen("", SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
	}

	/** Starts the service with the intent the screens send, and lets it finish. */
	private void setSound(String uri, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The test reads the same track from the asset path Audio470099/the_quest.mp3.
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "The Quest", "", AudioItem.Type.ASSET));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio470099");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// create and then startCommand with flags 0 and start id 1 run the service as a start
		// would.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// The service's worker thread handles the intent; its local broadcast then reaches the main thread.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		// The main looper is idled last so the broadcast queued by the worker is delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetTrackAsEachSoundType() throws IOException {
		byte[] track;
		// The asset's bytes are kept to compare with what the service wrote.
		try (InputStream in = app.getAssets().open("Audio470099/the_quest.mp3")) {
			track = in.readAllBytes();
		}
		// The three arrays line up by index: a sound type, its folder and its media store flag.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int i = 0; i < 3; i++) {
			setSound("the_quest.mp3", types[i]);
			assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i).getAction());
			ContentValues values = mediaStore.inserted.get(i);
			// The folder is stored with a trailing slash.
			assertEquals(folders[i] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertEquals("the_quest.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals("The Quest", values.getAsString(MediaStore.MediaColumns.TITLE));
			for (int j = 0; j < 3; j++)
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			// The i-th run inserted entry i + 1, so its file must hold the asset's bytes and it
			// must now be the default sound of that type.
			Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
			assertArrayEquals(track, Files.readAllBytes(mediaStore.file(uri).toPath()));
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	@Test
	public void anItemThatCannotBeReadEndsInError() {
		// No asset of that name exists, so the run ends with a single ERROR broadcast and nothing
		// is inserted.
		setSound("missing.mp3", RingtoneManager.TYPE_ALARM);
		assertEquals(1, broadcasts.size());
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
		assertEquals(0, mediaStore.inserted.size());
	}
}
