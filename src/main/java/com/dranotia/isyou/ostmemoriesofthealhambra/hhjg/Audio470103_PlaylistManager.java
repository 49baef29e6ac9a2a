/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Each outcome goes out as a local broadcast whose action starts with
 * ACTION_ROOT. Progress is visible to other components through the static getStatus helpers, which
 * read the status that setStatus persists in SharedPreferences. The static currentPlaylist is the
 * shared result: a successful LOAD or EXPAND replaces it, EXPAND rebuilds from it, and SAVE writes
 * it out. A CANCEL intent is acted on in onStartCommand on the main thread, which flags the file
 * store and builder the worker is using.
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

public class Audio470103_PlaylistManager extends IntentService {
	
	/**
	 * The store and builder are written by the worker thread and read on the main thread by
	 * onStartCommand and onDestroy to cancel work in progress, so volatile keeps the latest ones
	 * visible there.
	 */
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Only ever set to true, in onStartCommand, so after a CANCEL every later LOAD, and any EXPAND
	 * with a current playlist, handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
	 * while other components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below has
	 * a manager.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * ACTION_ROOT prefixes only actions. Extras use EXTRA_ROOT, so getActionPrefix matches
	 * actions and never extra keys.
	 */
	private static final String ACTION_ROOT = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470103.PlaylistManager.";
	// Extras use a prefix without the class part
	private static final String EXTRA_ROOT = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.";
	
    private static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_ROOT + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_ROOT + "extra.STATUS";

    static final String ACTION_ERROR = ACTION_ROOT + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_ROOT + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_ROOT + "broadcast.PLAYLIST_SAVED";
	
    private static final String PREF_NAME = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470103.PlaylistManager";
    private static final String PREF_SETTING_STATUS = "STATUS";
	
	
	public Audio470103_PlaylistManager() {
        super("Audio470103_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_ROOT;
	}
	
    static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Reads the file into a new store, rejects it if older than expiryMillisecs, and otherwise
     * builds the playlist, marks it FRESH and hands it to AudioService. Returns null on cancel,
     * failure, staleness or a read exception; only staleness and exceptions change the status, so
     * after a cancelled or failed read the status stays what the caller set.
     */
    private Playlist loadPlaylist(String filename, long expiryMillisecs) {
    	// This is run in an intent service

		Playlist playlist = null;
    	// Kept in the field so a CANCEL on the main thread can mark this store cancelled while
    	// read is running.
    	fileStore = new Playlist.PlaylistFileStore();
    	if (fileStore == null) {
    		return null;
    	}
    	
    	try {
    		long start = System.currentTimeMillis();
            fileStore.read(this, filename);

            if (fileStore.isCancelled() || fileStore.hasFailed()) {
            	return null;
            }
            
			// Example: with the one-day limit of 86,400,000 ms and a stored timestamp 25 hours
			// before start, elapsed is 90,000,000, so the result is STALE; a timestamp later than
			// start gives a negative elapsed and is also stale.
			long elapsedMillisecs = start - fileStore.timestamp;
			if (expiryMillisecs > 0L && (elapsedMillisecs < 0L || elapsedMillisecs > expiryMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
    	    
            playlist = fileStore.createPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }
    
    /**
     * Reads the persisted status, so it works from any component with a Context even when the
     * service isn't running; UNKNOWN when nothing is stored. The stored text comes from
     * status.name() in setStatus, which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	if (settings != null && settings.contains(PREF_SETTING_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Lets callers seed the playlist that the next EXPAND or SAVE uses.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an ERROR broadcast carrying the filename; only a completed write returns
     * early with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

    	boolean missingInput = playlist == null || filename == null || "".equals(filename);
    	if (!missingInput) {
    		setStatus(PlaylistStatus.SAVING);
    		fileStore = new Playlist.PlaylistFileStore(playlist);
    		if (fileStore == null) {
    			return;
    		}
    		try {
    			fileStore.write(this, filename);
    			setStatus(PlaylistStatus.SAVED);

    			Intent intent = new Intent();
    			intent.setAction(ACTION_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			localBroadcastManager.sendBroadcast(intent);
    			return;
    			
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Sends the status field as EXTRA_STATUS, so callers must call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREF_SETTING_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    @Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
		// While the status is SAVING the store is not marked cancelled; otherwise a pending or
		// running store is.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
    
	@Override
    protected void onHandleIntent(Intent intent) {
		
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
   
        if (ACTION_LOAD.equals(action)) {
        	
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // Defaults to one day when the extra is absent; buildLoadIntent sets 0, which
            // loadPlaylist treats as no age limit because the check needs a value above zero.
            long expiryMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	Playlist playlist = loadPlaylist(filename, expiryMillisecs);
        	// Checked after loading returns, so a CANCEL that arrived during the read wins over
        	// any result, even a playlist already built.
        	boolean cancelledLoading = cancelled || (fileStore != null && fileStore.isCancelled()) || (builder != null && builder.isCancelled());
        	if (cancelledLoading) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
            if (playlist != null) {
    			Intent theIntent = new Intent();
    			theIntent.setAction(ACTION_PLAYLIST_LOADED);
    			theIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			
    			// The shared playlist changes only on success; a failed load leaves the previous
    			// one in place.
    			currentPlaylist = playlist;
    			
    			theIntent.putExtra(EXTRA_FILENAME, filename);
            	theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			localBroadcastManager.sendBroadcast(theIntent);
                
            } else {
            	Intent theIntent = new Intent();
    			theIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    			theIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			
        		// Tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        		// ERROR_LOADING as set in loadPlaylist.
        		theIntent.putExtra(EXTRA_STATUS, status.name());
    			theIntent.putExtra(EXTRA_FILENAME, filename);
    			localBroadcastManager.sendBroadcast(theIntent);
            }
           
        
        } else if (ACTION_EXPAND.equals(action)) {

        	setStatus(PlaylistStatus.EXPANDING);
        	// Works on whatever LOAD or setCurrentPlaylist last stored; with none it fails at once
        	// with ERROR_EXPANDING and no playlist id.
        	Playlist original = currentPlaylist;
        	
        	String playlistId;
        	if (original != null) {
        		playlistId = original.id;
            	
                // Missing ids read as 0, which is not a valid resource id, so getStringArray would
                // throw Resources.NotFoundException; callers must pass all four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one does not, so savePlaylist then
                // reports ERROR_SAVING after a successful expand.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, original.id);
            		playlist = null;
            		return;
            		
            	} else if (original != null) {
            		Resources resources = getResources();
            		if (resources != null) {
                		// Keeps the original id and title and copies its description, cover,
                		// author and category, so only the tracks change.
                		builder = new Playlist.PlaylistBuilder(original.id, original.title);
                		if (builder != null) {
                			String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] trackTypes = resources.getStringArray(trackTypesResId);
                			builder.description = original.description;
                			builder.coverUrl = original.coverUrl;
                			builder.author = original.author;
                			builder.category = original.category;
                			builder.shuffleMode = original.shuffleMode;
                			builder.repeatMode = original.repeatMode;
                			playlist = builder.addTracks(files, titles, descriptions, trackTypes).build(); 
                		} else {
                			playlist = null;
                		}
            					
        			} else {
            			playlist = null;
            		}
            	}

                // Checked first, so a builder cancelled by CANCEL is reported as cancelled even if
                // build returned a playlist.
                if (builder != null && builder.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
                	
                } else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService gets the expanded playlist.
                	AudioService.onPlaylistExpanded(playlist);
                	
                    if (playlist != null) {
            			Intent theIntent = new Intent();
            			theIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            			theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			// Replaced before the broadcast so receivers calling getCurrentPlaylist
            			// see the expanded playlist.
            			currentPlaylist = playlist;
                    	theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			localBroadcastManager.sendBroadcast(theIntent);
                    }
                	
                    // The save runs after the EXPANDED broadcast and replaces the status with
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                    	savePlaylist(playlist, filename);
                    }
                    
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
                }
            	
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
            
        } else if (ACTION_SAVE.equals(action)) {
        	
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        	
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
