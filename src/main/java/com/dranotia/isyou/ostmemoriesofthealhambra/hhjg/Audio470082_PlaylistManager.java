/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. Every state change goes through setStatus, which also
 * stores it in a private SharedPreferences file, so other components can poll it through the
 * static read helpers. The loaded or expanded playlist lives in a static field that
 * getCurrentPlaylist and setCurrentPlaylist expose, and EXPAND builds on that field, so a LOAD or
 * setCurrentPlaylist must come first. Cancellation arrives on the main thread in onStartCommand
 * and reaches the worker through volatile fields.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Playlist.PlaylistBuilder;
import com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Playlist.PlaylistFileStore;
import com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Playlist.PlaylistFileStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470082_PlaylistManager extends IntentService {
	/**
	 * This is the in-memory copy of the persisted status, and broadcastError reads it for the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load or save replaces this field, so cancel and onDestroy reach the store currently in
	 * use.
	 */
	private volatile PlaylistFileStore playlistStore;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The static field outlives any single service instance, so a later EXPAND or SAVE works on
	 * whatever was last loaded, expanded or set.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Only onStartCommand sets this, and nothing clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder expander;
	
	public Audio470082_PlaylistManager() {
		super("Audio470082_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist list) {
		sharedPlaylist = list;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * The max age is 0, which disables the staleness check in loadPlaylist. When the extra is
	 * absent, the check instead uses a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.action.LOAD",
				null, context, Audio470082_PlaylistManager.class);
		
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws if the stored text is not an enum
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns null on cancellation, store failure, stale data, a missing file or an I/O error. On
	 * cancellation or store failure the status stays LOADING. On success AudioService is told
	 * before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new PlaylistFileStore();
		
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				
				playlistStore.read(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return playlist;
				}
				
				// For example, data written 30 minutes ago with a one-hour limit is fresh. A
				// negative age, where the timestamp lies in the future, is treated as stale too.
				long age = now - playlistStore.timestamp;
				
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix() {
		return "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.";
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread, so a LOAD or EXPAND already running on the worker sees the
    	// flags. The intent is still queued through super, and onHandleIntent treats it as a
    	// no-op.
    	if (intent != null && "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		cancelled = true;
    		
    		if (playlistStore != null) {
    			playlistStore.state = StoreState.CANCELLED;
    		}
    		
    		if (expander != null) {
    			expander.cancel();
    		}

    		stopSelf();
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so pollers see activity at
				// once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked first because a cancelled read also returns null, which
				// would otherwise be reported as PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null
						&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared field is updated before sending, so receivers calling
						// getCurrentPlaylist get the new list.
						sharedPlaylist = playlist;
						broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					return;
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING after a store failure.
					broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist base = sharedPlaylist;
				Playlist expanded = null;
				
				if (base != null) {
					String basePlaylistId = base.id;
					
					Resources res = null;
					// The four array ids default to 0, so the sender must supply each one for
					// getStringArray to find it.
					int filesResId = intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean shouldSave = !"".equals(filename) &&
						intent.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						if (base == null) {

						} else if ((res = getResources()) != null) {
							// The builder takes its id and title from the base playlist, the
							// metadata fields are then copied over, and the tracks come from the
							// four resource arrays.
							expander = new PlaylistBuilder(base.id, base.title);
							
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								expander.description = base.description;
								expander.coverUrl = base.coverUrl;
								expander.author = base.author;
								expander.category = base.category;
								expander.shuffleMode = base.shuffleMode;
								expander.repeatMode = base.repeatMode;
								expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}
					
					// The builder may have been cancelled from onStartCommand while it was adding
					// tracks.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					
					if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out, and the expanded
						// list replaces the shared one.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expanded;
							broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving happens in the same intent, so the status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expanded, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared field holds at that moment, and a null playlist ends
				// in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME"));
			} else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
			
				playlistStore = new PlaylistFileStore(playlist);

				if (playlistStore == null) {
					return;
				}

				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * STATUS is always included, while the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470082.PlaylistManager",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast relies on this field, which is set here because onCreate runs before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the store is left alone so a write in progress is not cancelled; pending
		// or running reads are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = StoreState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
