/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist and checks its age. EXPAND rebuilds the current playlist with tracks taken from four
 * string-array resources. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can query
 * it through the static helpers without binding. Results go out as local broadcasts, and CANCEL is
 * caught on the main thread in onStartCommand, where it flags the running store or builder so the
 * worker sees it once its call returns.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470106_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a service instance and is shared with callers of the static getter
	 * and setter; EXPAND and SAVE read it instead of a playlist sent in the intent.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Playlist.PlaylistBuilder builder;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory mirror of the persisted status; error and not-loaded broadcasts send its name, and
	 * onDestroy reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Extras use this prefix, which lacks the Audio470106 segment found in BROADCAST_PREFIX;
	 * senders and receivers have to match each string exactly.
	 */
	private static final String EXTRA_PREFIX = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.";

	public static String getActionPrefix() {
		return "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.";
	}
	
	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio470106_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix minus its trailing dot, the same
		// name setStatus writes to; valueOf throws IllegalArgumentException for a stored string
		// that is not a constant name.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio470106_PlaylistManager() {
		super("Audio470106_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a running load or expansion when the service shuts down. A running save is left alone.
	 * 
	 */
	@Override public void onDestroy() {
		// A save is never cancelled here, so a write under way can finish; a pending or running
		// load is marked cancelled through the store's state field.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME"); 
				// Falls back to one day when the extra is absent; intents from createLoadIntent
				// always carry 0.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null filename also takes this path, and broadcastError then leaves out the
				// FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
					// Cancellation wins over a result: even when loadPlaylist returned a playlist,
					// a cancel flag on the service, store or builder gives CANCELLED_LOADING and
					// an error broadcast.
					if (cancelled || ((fileStore != null && fileStore.isCancelled()) || (builder != null && builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(filename, loadedPlaylist);
					}
					else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source;
				Playlist expandedPlaylist = null;
				source = currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					// All four IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that is not a string-array resource,
					// so callers must send every one.
					final int fileArrayId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titleArrayId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionArrayId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypeArrayId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes the first test, so with SAVE_AFTER_EXPANDING set
					// savePlaylist runs and reports ERROR_SAVING; an empty filename skips the
					// save.
					final boolean autosaveDeferred = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null){
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(source.id, source.title);
							if (builder != null) {
								String[] fileArray = res.getStringArray(fileArrayId);
								String[] titleArray = res.getStringArray(titleArrayId);
								String[] descriptionArray = res.getStringArray(descriptionArrayId);
								String[] trackTypeArray = res.getStringArray(trackTypeArrayId);
								// The new builder already has the source's id and title; these
								// lines carry over its other fields and play modes before the
								// resource arrays are added as tracks.
								builder.description = source.description;
								builder.coverUrl = source.coverUrl;
								builder.author = source.author;
								builder.category = source.category;
								builder.shuffleMode = source.shuffleMode;
								builder.repeatMode = source.repeatMode;
								expandedPlaylist = builder.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}

					// Checked before the result, so a builder cancelled during build reports
					// CANCELLED_EXPANDING even if it still produced a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then receivers are notified, which also
						// makes this the static current playlist; an autosave runs only after
						// both.
						com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (autosaveDeferred) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or set, savePlaylist gets null and reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) { } // handled in onStartCommand
		}
	}

	/**
	 * Handles the cancel action right away, before any queued intents are processed, and stops the service.
	 * 
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
		// reach CANCEL only after the queued work ahead of it. The intent still goes to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
			}
			
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Returns the loaded playlist, or null if it wasn't loaded.
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist loadedPlaylist = null;
		// A fresh store per load goes into the field so CANCEL and onDestroy act on the read in
		// progress.
		fileStore = new Playlist.PlaylistFileStore();
		if (fileStore != null) {
			try {
				final long currentTimeMilliseconds = System.currentTimeMillis();
				fileStore.read(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long age = currentTimeMilliseconds - fileStore.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped two days ago has
					// age 172,800,000 and is STALE; a future timestamp gives a negative age and is
					// STALE too. Either way the method returns null.
					if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = fileStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is set and AudioService notified here, before onHandleIntent
						// checks for cancellation.
						com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so CANCEL can mark this store, while onDestroy leaves it alone
			// because status is SAVING.
			fileStore = new Playlist.PlaylistFileStore(playlist);
			if (fileStore != null) {
				try {
					fileStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value once this returns.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast goes out, so receivers that call getCurrentPlaylist get
			// this playlist.
			currentPlaylist = loadedPlaylist;
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(savedBroadcast);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Shared by every failure path. FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PREFIX + "ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
}
