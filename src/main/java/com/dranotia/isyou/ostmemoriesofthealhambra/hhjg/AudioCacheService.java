/*
 * Keeps an in-memory audio cache index for one current main file, hands download, save, load and
 * update work to separate services, and applies their local broadcasts back to that index. Callers
 * reach it through the binder or through start intents. Downloads, deletes and state changes go to
 * the current AudioCacheMap, whose status listener stamps lastChangeTime and rebroadcasts each
 * change. Maps are kept per main file in a static, process-wide registry, and startSaver registers
 * the map before passing only the file name to the saver. A download counter keeps the service in
 * the foreground with a progress notification until the last counted download ends, and a save is
 * then started if the index changed since the last save.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * Registry from main file name to its map. It is created lazily by registerCacheMap and is
	 * shared by every instance of the service, so entries outlive onDestroy.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the main file whose save is in flight, or empty. startSaver refuses a second save of
	 * the same name until the saver receiver clears this field on a result for that name.
	 */
	private String savingFile;
	/**
	 * Name of the main file whose normal load is in flight, or empty. loadFile refuses a repeat
	 * until a loader result for that name clears it.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Main file that cacheMap belongs to, and empty until a file is chosen. Download and cancel
	 * intents carry it, so the downloader receiver can tell whether an event is for the file that
	 * is current now.
	 */
	private String currentFile = "";
	/**
	 * File to load once the in-flight save ends. Every saver outcome loads it and then clears it,
	 * and loadFile also clears it when it is loaded directly.
	 */
	private String queuedFile = "";
	/**
	 * Wall-clock times in milliseconds. hasChangedSinceSave reports a change when this is newer,
	 * e.g. a change at 5000 against a save at 4000.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Keys of downloads this service is waiting on. It is null rather than empty, because
	 * removePendingDownload drops the set once its last key is gone.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the foreground notification. download raises it, and
	 * onDownloadFinished lowers it and clamps it at zero.
	 */
	private int activeDownloads;

	/**
	 * Receives the results of file deletions that a map performs. Success sends DELETED, and
	 * failure sends ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener()
	{
		@Override
		public final void onFileDeleted(String key, String localPath, boolean success)
		{
			if (success) {
				broadcastDeleted(key, localPath);
				return;
			}
			broadcastError(key, getString(R.string.unable_to_delete_file, localPath));
		}
	};
	/**
	 * Index for currentFile. switchCache and mergeCache replace it and onDestroy sets it to null,
	 * which is why the public methods check it before use.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * The current map calls this on every state change. It stamps lastChangeTime so that
	 * hasChangedSinceSave sees the change, broadcasts STATUS_CHANGE with the state's enum name and
	 * the key, and then forwards to listener if one is set.
	 */
	private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory("android.intent.category.DEFAULT");
			statusIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.STATUS", status.name());
			statusIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILE", key);
			broadcastManager.sendBroadcast(statusIntent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
				return;
			}
		}
	};
	/**
	 * Optional outside listener that receives each state change after the broadcast. When it is
	 * null, the change is only broadcast.
	 */
	private CacheBinding.StatusListener listener;
	/**
	 * Assigned in onCreate. Every broadcast helper dereferences it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Starts AudioCacheSaver as a foreground service for mainFile. A null or empty name, a null
	 * map, or a save of the same name already in flight does nothing. savingFile is set before the
	 * start, so any repeat call is refused until the saver receiver frees it.
	 */
	private void startSaver(String mainFile, AudioCacheMap map)
	{
		if (mainFile == null) {
			return;
		}
		if ((mainFile.length() <= 0) || (map == null)) {
			return;
		}
		if (mainFile.equals(savingFile)) {
			return;
		}
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// Registered first because the intent below carries only the file name, not the map.
		registerCacheMap(mainFile, map);
		saveIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME", mainFile);
		savingFile = mainFile;
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Starts AudioCacheUpdater with action SET_DOWNLOADED for a download whose result belongs to
	 * mainFile. It does nothing unless mainFile, key and localPath are all non-empty.
	 */
	private void sendSetDownloaded(String mainFile, String key, String localPath, Intent sourceIntent)
	{
		if (mainFile == null) {
			return;
		}
		if (mainFile.isEmpty()) {
			return;
		}

		if (key == null) {
			return;
		}
		if (key.isEmpty()) {
			return;
		}

		if (localPath == null) {
			return;
		}
		if (localPath.isEmpty()) {
			return;
		}

		Intent updaterIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (sourceIntent != null) {
			// The source extras are copied before the three named extras below, so those three
			// override any same-named keys. This is how extras such as AUTOPLAY and
			// AUTOPLAY_INTENT from the downloader event reach the updater.
			updaterIntent.putExtras(sourceIntent.getExtras());
		}
		updaterIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUDIO_CACHE_FILENAME", mainFile);
		updaterIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.KEY", key);
		updaterIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PATH", localPath);
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * Adds or replaces the map registered for key. A null map removes the entry instead, since
	 * ConcurrentHashMap rejects null values. A null or empty key is ignored.
	 */
	public static void registerCacheMap(String key, AudioCacheMap map)
	{
		if (key == null) {
			return;
		}
		if (key.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (map != null) {
			cacheMaps.put(key, map);
		} else {
			cacheMaps.remove(key);
		}
	}

	/**
	 * Returns null for a null or empty key, before the first registration, or when nothing is
	 * registered under key.
	 */
	public static AudioCacheMap findCacheMap(String key) {
		if (key == null) {
			return null;
		}
		if (key.length() <= 0) {
			return null;
		}
		if (cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(key);
	}

	/**
	 * Saves the current index under currentFile only when a state change came after the last
	 * completed save. startSaver still drops the request if currentFile is empty or its save is
	 * already in flight.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Records a flag under "notfound_" plus the key in the private "AudioCacheService"
	 * preferences. mergeAndDelete reads the same flag and never asks the loader for a flagged key
	 * again. apply writes in the background.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key == null) {
			return;
		}
		if (key.length() <= 0) {
			return;
		}

		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + key, true);
		editor.apply();
	}

	/**
	 * Sends DOWNLOADED with the source key as FROM_URI and the local file as TO_PATH. DELETED and
	 * ALREADY_IN_CACHE use the same pair of extras.
	 */
	final void broadcastDownloaded(String key, String localPath)
	{
		Intent mIntent = new Intent();
		mIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.DOWNLOADED");
		mIntent.addCategory("android.intent.category.DEFAULT");
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", key);
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(mIntent);
	}

	/**
	 * Error with no ERROR_MESSAGE and an empty FILE extra. Load, save and downloader failures that
	 * carry no text use it.
	 */
	final void broadcastError()
	{
		Intent mIntent = new Intent();
		mIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.ERROR");
		mIntent.addCategory("android.intent.category.DEFAULT");
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILE", "");
		broadcastManager.sendBroadcast(mIntent);
	}

	final void broadcastDeleted(String key, String localPath)
	{
		Intent mIntent = new Intent();
		mIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.DELETED");
		mIntent.addCategory("android.intent.category.DEFAULT");
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", key);
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH", localPath);
		broadcastManager.sendBroadcast(mIntent);
	}

	/**
	 * Error tied to a key, with a readable reason in ERROR_MESSAGE. The map delete listener and
	 * the delete callback use it.
	 */
	final void broadcastError(String key, String reason)
	{
		Intent mIntent = new Intent();
		mIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.ERROR");
		mIntent.addCategory("android.intent.category.DEFAULT");
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ERROR_MESSAGE", reason);
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILE", key);
		broadcastManager.sendBroadcast(mIntent);
	}

	/**
	 * Saves the current map under newFile. This need not be currentFile, because SAVE_CACHE can
	 * name any file.
	 */
	private void startSave(String newFile) {
		startSaver(newFile, cacheMap);
	}

	/**
	 * Starts AudioCacheLoader as a plain started service, not a foreground one. Null or empty
	 * names and a name already loading are ignored. loadingFile is set so repeats are dropped
	 * until a loader result for that name clears it.
	 */
	final void loadFile(String newFile) {
		if (newFile == null) {
			return;
		}
		if (newFile.length() <= 0) {
			return;
		}
		if (newFile.equals(loadingFile)) {
			return;
		}
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME", newFile);
		loadingFile = newFile;
		startService(loadIntent);
		// Unqueued here so that a later saver result does not start the same load a second time.
		if (newFile.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	/**
	 * With no registered map for newFile, a new map takes its place at once and is filled later
	 * by the async load. With a registered map, the listeners are moved onto it. When merge is
	 * set, the entries of the outgoing map are merged into it before it becomes current.
	 */
	private void switchCache(String newFile, boolean merge) {
		AudioCacheMap map = findCacheMap(newFile);
		if (map == null) {
			AudioCacheMap outgoing = cacheMap;
			// The fresh map is registered at once so that lookups find it while the loader runs.
			// The LOADED event later calls switchCache again, which then finds a registered map
			// and takes the other branch.
			cacheMap = new AudioCacheMap(mapListener);
			if ((merge) && (outgoing != null)) {
				cacheMap.mergeFrom(outgoing);
			}
			cacheMap.statusListener = statusListener;
			registerCacheMap(newFile, cacheMap);
			loadFile(newFile);
		} else {
			map.mapListener = mapListener;
			map.statusListener = statusListener;
			// The map != cacheMap test keeps a map from merging into itself when it is already the
			// current one.
			if ((merge) && (cacheMap != null) && (map != cacheMap)) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = newFile;
	}

	/**
	 * Both times start at 0, so a new service reports no change until the first status change.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	// Merges the map registered under the given file into the current one, then deletes that file.
	private boolean mergeCache(final String key)
	{
		// Returns false, changing nothing, for an empty key, the current file, or a file with no
		// registered map. Otherwise the loaded map takes in the current entries and becomes
		// current under currentFile. Its old file is deleted and flagged as not found, and its old
		// name is removed from the registry.
		if (key == null) {
			return false;
		}
		if (key.length() <= 0) {
			return false;
		}
		if (key.equals(currentFile)) {
			return false;
		}
		AudioCacheMap map = findCacheMap(key);
		if (map == null) {
			return false;
		}
		if (map != null) {
			// The loaded map takes over this service's listeners before it becomes current, so its
			// changes broadcast and stamp lastChangeTime as usual.
			map.mapListener = mapListener;
			map.statusListener = statusListener;
			if ((map != cacheMap) && (cacheMap != null)) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
			// Re-registered under the current name, so a later save or lookup of currentFile gets
			// the merged map.
			registerCacheMap(currentFile, cacheMap);
		}
		// getFileStreamPath resolves key inside the app's private files directory. The delete runs
		// as an async task, and its callback does nothing with the result.
		File f = getFileStreamPath(key);
		final String path = f.getAbsolutePath();
		if (f.exists()) {
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
			{
				@Override
				public final void onDeleted(boolean success)
				{
				}
			});
			deleteTask.execute(path);
		}
		// Flagged even when no file existed, so mergeAndDelete skips this key from now on.
		markNotFound(this, key);
		// Only the old name's entry is dropped. The same map object stays registered under
		// currentFile.
		if (key != null) {
			if (key.length() > 0) {
				if (cacheMaps != null) {
					cacheMaps.remove(key);
				}
			}
		}
		return true;
	}

	/**
	 * Builds the notification builder once, on the "audio_cache" channel created in onCreate.
	 * Later starts and progress updates reuse it, changing only the text and progress.
	 */
	private NotificationCompat.Builder buildNotification()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Switches the current index to mainFile, which must be non-null because length is called on
	 * it first. Asking for the file that is already current does nothing. When cacheMap is null,
	 * as after onDestroy, it switches without saving.
	 */
	public final void changeCurrentFile(String mainFile)
	{
		if (mainFile.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (mainFile.equals(currentFile)) {
				return;
			}
			// First file chosen: entries gathered while currentFile was still empty are merged
			// into that file's map instead of being lost.
			if ((currentFile == null) || (currentFile.length() <= 0))
			{
				switchCache(mainFile, true);
				return;
			}
			// The outgoing map is registered and saved under its own name before the switch.
			// Switching back can then find it without reloading, and the new file's map starts
			// without a merge.
			registerCacheMap(currentFile, cacheMap);
			startSave(currentFile);
		}
		switchCache(mainFile, false);
	}

	final boolean isPending(String key)
	{
		return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
	}

	public final void setState(String key, CacheItem.CacheState state)
	{
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	public final void setPersistent(String key, boolean persistent)
	{
		if (cacheMap != null) {
			cacheMap.setPersistent(key, persistent);
		}
	}

	private void removePendingDownload(String key)
	{
		if (pendingDownloads == null) {
			return;
		}
		pendingDownloads.remove(key);
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}

	/**
	 * Adding a key that is already present changes nothing, so a DOWNLOADING event for a key that
	 * download already added leaves the set as it is.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Each finish event lowers the count. At zero the index is saved if it changed, and the
	 * foreground notification is removed. Example: two downloads started give 2. The first finish
	 * gives 1 and does nothing else, and the second gives 0, saves and leaves the foreground.
	 */
	private void onDownloadFinished() {
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Asks the loader to read another main file with MERGE_AND_DELETE set. The loader receiver
	 * then calls mergeCache on LOADED, or flags the file on FILE_NOT_FOUND. Empty keys, flagged
	 * keys and the current file are skipped, and a null key throws. Unlike loadFile, this neither
	 * checks nor sets loadingFile.
	 */
	public final void mergeAndDelete(String key)
	{
		if (key.length() <= 0) {
			return;
		}
		if (key.length() > 0) {
			SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			boolean isNotFound = settings != null ? settings.getBoolean("notfound_" + key, false) : false;

			if (isNotFound) {
				return;
			}
		}
		if (key.equals(currentFile)) {
			return;
		}
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME", key);
		loadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.MERGE_AND_DELETE", true);
		startService(loadIntent);
	}

	/**
	 * Returns false once onDestroy has cleared the map. The downloader receiver uses the same test
	 * to accept events for other files.
	 */
	public final boolean isTracked(String path)
	{
		if (cacheMap != null) {
			return cacheMap.isTracked(path);
		}
		return false;
	}

	public final boolean isCached(String path)
	{
		if (cacheMap != null) {
			return cacheMap.isCached(path);
		}
		return false;
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or newly
	 * started. It returns false when there is no map, the key is empty, or CacheSettings forbids
	 * downloads.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(key)) {
			return true;
		}
		if (cacheMap == null) {
			return false;
		}
		if ((key == null) || (key.length() <= 0)) {
			return false;
		}
		if ((!overwrite) && (cacheMap.isCached(key)))
		{
			String localPath = cacheMap.getPath(key);
			// A cached entry whose file has since disappeared falls through and is downloaded
			// again. An entry whose file is present is only set READY and announced.
			if (new File(localPath).exists())
			{
				cacheMap.setState(key, CacheItem.CacheState.READY);
				Intent cachedIntent = new Intent();
				cachedIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.ALREADY_IN_CACHE");
				cachedIntent.addCategory("android.intent.category.DEFAULT");
				cachedIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", key);
				cachedIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH", localPath);
				broadcastManager.sendBroadcast(cachedIntent);
				return true;
			}
		}
		if (!CacheSettings.canDownload()) {
			return false;
		}
		// Counted only for a download that starts: its finish event takes it off again.
		Notification notification = buildNotification().setContentText("").build();
		activeDownloads += 1;
		// Using the same id on every start replaces the one notification rather than adding
		// another. PROGRESS events later update it through notify with this id.
		startForeground(R.id.audio_download_notification, notification);
		cacheMap.setState(key, CacheItem.CacheState.QUEUED);
		// The directory is created before a path is chosen in it and before the downloader is
		// started.
		new File(cacheMap.getDirectory()).mkdirs();
		String localPath = cacheMap.createPath(key);
		// The path is stored before the intent is built, so the TO_PATH extra below and later
		// getPath calls return the new location.
		cacheMap.setPath(key, localPath);

		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", key);
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH", cacheMap.getPath(key));
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", autoplay);
		// The current file travels with the request and comes back in every downloader event. The
		// downloader receiver compares it with the file current at that time to route the result.
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloadIntent);
		// Marked pending after the start, so every repeat request returns true early until a
		// finish, cancel or error event removes the key.
		addPendingDownload(key);
		return true;
	}

	/**
	 * Plain download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadFile(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Sends CANCEL to the downloader only for an entry that is QUEUED or DOWNLOADING, and other
	 * states do nothing. This method changes no state itself, because the CANCELLED branch of the
	 * downloader receiver does that.
	 */
	public final void cancelDownload(String key)
	{
		if (cacheMap == null) {
			return;
		}
		if ((key == null) || (key.length() <= 0)) {
			return;
		}
		CacheItem.CacheState state = cacheMap.getState(key);
		if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
			Intent mIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", key);
			mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TIMESTAMP", System.currentTimeMillis());
			mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(mIntent);
		}
	}

	/**
	 * Returns true if the key was cached. It returns false when the key was not cached, there is
	 * no map, the key is empty, or CacheSettings forbids downloads.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if (cacheMap == null) {
			return false;
		}
		if ((key == null) || (key.length() <= 0)) {
			return false;
		}
		if (!CacheSettings.canDownload()) {
			return false;
		}
		if (cacheMap.isCached(key)) {
			// An existing file is deleted asynchronously, and the callback resets the entry to
			// non-persistent and READY, then broadcasts DELETED or ERROR. A missing file resets
			// the entry at once without a broadcast. An empty path returns true with no change.
			final String localPath = cacheMap.getPath(key);
			if ((localPath != null) && (localPath.length() > 0)) {
				if (new File(localPath).exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
					{
						@Override
						public final void onDeleted(boolean success)
						{
							if (success) {
								cacheMap.setPersistent(key, false);
								cacheMap.setState(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, localPath);
								return;
							}
							broadcastError(key, getString(R.string.unable_to_delete_file, localPath));
						}
					});
					deleteTask.execute(localPath);
					return true;
				}
				cacheMap.setPersistent(key, false);
				cacheMap.setState(key, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getItem(String key)
	{
		if (cacheMap != null) {
			return cacheMap.get(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns an empty string when there is no map.
	 */
	public final String getPath(String key)
	{
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Returns the part after the last slash, for the notification text. A backslash is looked for
	 * only when there is no forward slash. Example: "/a/b/song.mp3" gives "song.mp3" and
	 * "dir\x.ogg" gives "x.ogg". A name with neither slash is returned whole, and null gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash < 0) {
			lastSlash = path.lastIndexOf('\\');
		}
		if (lastSlash >= 0) {
			path = path.substring(lastSlash + 1);
		}
		return path;
	}

	/**
	 * Reports a load or save of mainFile that its worker cancelled.
	 */
	final void broadcastCancelled(String mainFile)
	{
		Intent mIntent = new Intent();
		mIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.CANCELLED");
		mIntent.addCategory("android.intent.category.DEFAULT");
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME", mainFile);
		broadcastManager.sendBroadcast(mIntent);
	}

	/**
	 * Sent after a normal load or a merge has been applied to the current index.
	 */
	final void broadcastLoaded(String mainFile)
	{
		Intent mIntent = new Intent();
		mIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.LOADED");
		mIntent.addCategory("android.intent.category.DEFAULT");
		mIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME", mainFile);
		broadcastManager.sendBroadcast(mIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Everything else depends on this manager, so it is set before any map or receiver is
		// touched.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map already built by the field initializer is kept. Only a null map or
		// AudioCacheMap.EMPTY is replaced with a new one.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Attached here because statusListener is declared after cacheMap, so it was still null
		// when the field initializer built the map.
		cacheMap.statusListener = statusListener;
		if (downloaderReceiver == null)
		{
			// Downloader events: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR. Each
			// receiver is registered only once, guarded by its null check.
			IntentFilter mFilter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.DOWNLOADED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.DOWNLOADING");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.PROGRESS");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.CANCELLED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.ERROR");
			mFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, mFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter mFilter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast.SAVED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast.CANCELLED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast.ERROR");
			mFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, mFilter);
				// Reset together with the receiver, so no stale name blocks the first save.
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter mFilter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.LOADED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.CANCELLED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.ERROR");
			mFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, mFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter mFilter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast.SAVED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast.CANCELLED");
			mFilter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast.ERROR");
			mFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, mFilter);
				return;
			}
		}
	}

	/**
	 * Receivers are removed first, so no event reaches a map that is being torn down. A final save
	 * is then started if the index changed. Listeners are detached and cacheMap dropped only after
	 * that call, because the save reads cacheMap.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// intent and its action must be non-null. Every branch returns START_NOT_STICKY, so the
		// system does not restart the service with a null intent.
		String action = intent.getAction();
		// START only brings the service up. SET_ITEM below is accepted and does nothing.
		if (action.equals("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}
		if (action.equals("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.SAVE_CACHE")) {
			String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
			// With no FILENAME extra the current file is used. If both are empty, startSaver drops
			// the request.
			if (((mainFile == null) || (mainFile.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
				mainFile = currentFile;
			}
			// ONLY_IF_CHANGED saves only when a state change came after the last completed save.
			if (intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ONLY_IF_CHANGED", false)) {
				if (hasChangedSinceSave()) {
					startSave(mainFile);
				}
			} else {
				startSave(mainFile);
			}
			return START_NOT_STICKY;
		}
		if (action.equals("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.LOAD_CACHE")) {
			String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
			// The same fallback to the current file applies here. loadFile drops the request if
			// the name is still empty or already loading.
			if (((mainFile == null) || (mainFile.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
				mainFile = currentFile;
			}
			loadFile(mainFile);
			return START_NOT_STICKY;
		}
		if (action.equals("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
			// The boolean result of download is not sent back to the starter. Only the broadcasts
			// report the outcome.
			download(key, 
				intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.OVERWRITE", false), 
				intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", false), 
				intent.getParcelableExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT"));
			return START_NOT_STICKY;
		}
		if (action.equals("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
			deleteCachedFile(key);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/**
	 * Handles AudioCacheUpdater results. SAVED sends the autoplay intent if asked, broadcasts
	 * DOWNLOADED, and ends the download if the key was pending. CANCELLED and ERROR only end a
	 * pending download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
			{
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String localPath = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PATH");

					boolean triggerAutoplay = intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", false);
					if (triggerAutoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is skipped silently, and the download
								// is still reported below.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}

					// Only a pending key lowers the counter. Its removal comes first, so a second
					// event for the same key cannot lower the counter again.
					if (isPending(key)) {
						removePendingDownload(key);
						broadcastDownloaded(key, localPath);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, localPath);
					}
				}
			}

			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.KEY");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if (isPending(key))
				{
					removePendingDownload(key);
					onDownloadFinished();
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
			{
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.KEY");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if (isPending(key))
				{
					removePendingDownload(key);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results. For normal loads, only the current file swaps in its map,
	 * and other names just free loadingFile. With MERGE_AND_DELETE, LOADED merges through
	 * mergeCache, FILE_NOT_FOUND flags the name, and ERROR does nothing.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				if ((mainFile != null) && (mainFile.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// If mergeCache refuses, nothing is broadcast and loadingFile is left as
						// it is.
						if (mergeCache(mainFile)) {
							// Stamped so the merged index counts as changed and is saved at the
							// next check.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(mainFile);
							return;
						}
					} else if (mainFile.equals(currentFile)) {
						// With merge set, entries changed during the load are folded into the
						// loaded map whenever the registered map is a different object from
						// cacheMap.
						switchCache(mainFile, true);
						if (mainFile.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(mainFile);
						loadingFile = "";
					} else if (mainFile.equals(loadingFile)) {
						// A file that is no longer current keeps its loaded map registered.
						loadingFile = "";
					}
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				// Only the load this service is tracking is reported. Results for any other name
				// are dropped.
				if ((mainFile != null) && (mainFile.equals(loadingFile))) {
					broadcastCancelled(mainFile);
					loadingFile = "";
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// The name is flagged so that mergeAndDelete never requests it again. Merge
					// loads never set loadingFile, so it is not touched here.
					markNotFound(AudioCacheService.this, mainFile);
				} else if ((mainFile != null) && (mainFile.equals(loadingFile))) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete)
				{
					if ((mainFile != null) && (mainFile.equals(loadingFile))) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the name in savingFile. SAVED stamps lastSaveTime and rebroadcasts
	 * SAVED, while CANCELLED and ERROR report instead. Every outcome frees savingFile and then
	 * loads any queued file.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				if ((mainFile != null) && (mainFile.equals(savingFile))) {
					// Stamped at completion, so a change stamped before this moment, even during
					// the save, no longer counts as unsaved.
					lastSaveTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.SAVED");
					saveIntent.addCategory("android.intent.category.DEFAULT");
					saveIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME", mainFile);
					broadcastManager.sendBroadcast(saveIntent);
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				if ((mainFile != null) && (mainFile.equals(savingFile))) {
					broadcastCancelled(mainFile);
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILENAME");
				if ((mainFile != null) && (mainFile.equals(savingFile))) {
					broadcastError();
					savingFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0)) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Routes downloader events to the current map. isCurrent is true when the event's
	 * AUDIO_CACHE_FILENAME equals the current file. Events for another file still update the
	 * current map, but only if it tracks the key.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		public FileDownloaderReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			String mainFile = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while A was current and finishing after a switch to B
			// carries A. isCurrent is then false, and B's map is updated only if it tracks the
			// key.
			boolean isCurrent = mainFile != null ? mainFile.equals(currentFile) : false;
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if ((isCurrent) || (cacheMap.isTracked(key))) {
					String localPath = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH");
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
					// Added so that the finish handlers find the key pending. A key already in the
					// set is unaffected.
					addPendingDownload(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory("android.intent.category.DEFAULT");
					downloadingIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH", localPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if ((isCurrent) || (cacheMap.isTracked(key)))
				{
					String localPath = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH");

					// A finished entry becomes persistent and DOWNLOADED, and each setState call
					// fires the status listener.
					cacheMap.setPersistent(key, true);
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

					boolean countedDownload = false;
					boolean triggerAutoplay = intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", false);
					if (triggerAutoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {}
						}
					}
					// Counted when the event is for the current file or the key was pending, so
					// the counter drops once per download. isPending must be read before the
					// removal on the next line.
					countedDownload |= (isCurrent) || (isPending(key));
					removePendingDownload(key);
					broadcastDownloaded(key, localPath);
					if (countedDownload) {
						onDownloadFinished();
					}
				}

				// Runs whether or not the current map tracks the key, so a download for another
				// main file is still passed to the updater.
				if (!isCurrent) {
					String localPath = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH");

					sendSetDownloaded(mainFile, key, localPath, intent);
				}
			}
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if ((isCurrent) || (cacheMap.isTracked(key))) {
					long progress = intent.getLongExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PROGRESS_BYTES", 0L);
					long totalSize = intent.getLongExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TOTAL_BYTES", 0L);

					String fileName = "";
					String localPath = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH");
					if (localPath != null) {
						fileName = AudioCacheService.fileNameOf(localPath);
					}
					// Updates the foreground notification in place, under the id that
					// startForeground used, with the target file name and byte progress.
					Notification notification = buildNotification()
							.setContentText(fileName)
							.setProgress((int)totalSize, (int)progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if ((isCurrent) || (cacheMap.isTracked(key))) {
					// A tracked key becomes CANCELLED. The counter drops only for an event for the
					// current file or a pending key.
					cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
					if ((isCurrent) || (isPending(key)))
					{
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
				if ((key == null) || (key.length() <= 0)) {
					return;
				}
				if ((isCurrent) || (cacheMap.isTracked(key))) {
					cacheMap.setState(key, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ERROR_MESSAGE");
					// A non-empty message goes in the FILE extra. Without one, a bare error with
					// an empty FILE is sent.
					if ((message != null) && (message.length() > 0))
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.broadcast.ERROR");
						errorIntent.addCategory("android.intent.category.DEFAULT");
						errorIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FILE", message);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					// Same rule as for cancel: only a current-file event or a pending key ends a
					// counted download.
					if ((isCurrent) || (isPending(key)))
					{
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
}
