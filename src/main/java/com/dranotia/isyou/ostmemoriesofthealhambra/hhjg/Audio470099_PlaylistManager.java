/*
 * Runs as a queued background service that loads a playlist file, expands the current playlist
 * with tracks from string-array resources, and saves it, handling one request intent at a time on
 * a worker thread. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so the static status queries can read it from other components, and reports each outcome as a
 * local broadcast carrying the filename, playlist id or status. The result of LOAD or EXPAND is
 * kept in a static playlist that EXPAND and SAVE then read, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand ahead of the queue: it flags
 * the instance and cancels the file store and builder. onDestroy also cancels them, except the
 * store while the status is SAVING.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470099_PlaylistManager extends IntentService {

    /*
     * Playlist manager intent actions:
     */
    static final String ACTION_LOAD =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.CANCEL";

    /*
     * Playlist manager intent extras:
     */
    static final String EXTRA_FILENAME =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Playlist manager broadcast actions:
     */
    static final String BROADCAST_PLAYLIST_LOADED =
         "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.ERROR";

    /*
     * Default playlist timeout value:
     */
    static final long DEFAULT_PLAYLIST_TIMEOUT_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 d.

    /*
     * Preferences keys/values:
     */
    private static final String PREFS_NAME =
        "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus name, written by setStatus and parsed back with valueOf
     * in readStatus.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread by setStatus and read by onDestroy on the main thread, so
     * volatile is needed for the main thread to see the latest value.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand and never cleared in this class, so once a CANCEL arrives, every
     * later LOAD or EXPAND this instance handles ends as cancelled; SAVE does not test it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save on the worker thread; onStartCommand and onDestroy reach it
     * from the main thread to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFileStore storage;
    /**
     * Holds the builder from the latest EXPAND; LOAD also tests it, so a builder cancelled during
     * an earlier EXPAND in the same instance makes a later LOAD end as CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives this service instance: LOAD and EXPAND store their result here before
     * broadcasting, and EXPAND and SAVE read it as their input.
     */
    private static Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    public Audio470099_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio470099_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio470099_PlaylistManager.ACTION_LOAD, null,
                                   context, Audio470099_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so any file that reads
        // without error is accepted as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when read ends cancelled or
     * failed. If read ends cancelled or failed without throwing, the status stays as the caller
     * left it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        storage = new Playlist.PlaylistFileStore();
        Playlist list = null;
        if (storage == null) {
            return list;
        }
        try {
            // The time is taken before the read, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            storage.read(this, filename);
            if (!storage.isCancelled() && !storage.hasFailed()) {
                long age = now - storage.timestamp;
                // Example: with maxAge 86,400,000 (one day) and a file stamped one hour ago, age
                // is 3,600,000 and the list is accepted. A stamp 25 hours old, or one later than
                // now (negative age), gives STALE. An age exactly equal to maxAge still passes.
                if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
                    list = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the list in the static
                    // field and broadcasts it.
                    AudioService.onPlaylistLoaded(list);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return list;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service. It returns UNKNOWN when no key is stored, and valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf
                        (prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which
     * lack the Audio470099 segment.
     */
    public static String getActionPrefix() {
        return "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist list) {
        Audio470099_PlaylistManager.playlist = list;
    }

    private void savePlaylist(Playlist list, String filename) {
        // A null filename can reach this check from EXPAND, because isFilenameValid there rejects
        // only the empty string.
        if (list == null || filename == null || "".equals(filename)) {
            /*
             * Attempt to broadcast an error to any listening receivers.
             */
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the store is created, and onDestroy skips cancelling the store
        // while the status is SAVING, so this write can run to the end.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistFileStore(list);
        if (storage == null) {
            return;
        }
        try {
            storage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the same name with commit(), which writes synchronously, so
     * readStatus in any component sees the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so every caller sets its error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every outcome path sends its
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel the file store and builder tasks that are still pending or running. A file
         * store task is left alone while the status is "saving", so that the save can finish.
         */
        if (status != PlaylistStatus.SAVING &&
            storage != null &&
           (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        if (expander != null &&
           (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the one-day default applies; createLoadIntent always puts
            // 0, which turns the age test off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    DEFAULT_PLAYLIST_TIMEOUT_MILLISECS);
            if (filename == null || "".equals(filename)) {
                /*
                 * Attempt to broadcast an error to any listening receivers.
                 */
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Tested after the read, so a CANCEL that arrives during it wins even if a playlist
            // was returned.
            if (cancelled ||
                storage != null && storage.isCancelled() ||
                this.expander != null && this.expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast so that receivers calling
                    // getCurrentPlaylist get the new list.
                    Audio470099_PlaylistManager.playlist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if read ended
            // without throwing.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Needs a prior LOAD or setCurrentPlaylist; without one, the request ends as
            // ERROR_EXPANDING and the error broadcast carries no filename or id.
            Playlist playlist = Audio470099_PlaylistManager.playlist;
            if (playlist == null) {
                /*
                 * Attempt to broadcast an error to any listening receivers.
                 */
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four resource ids must be supplied. An absent one reads as 0, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Trace: a null filename gives !"".equals(null) == true, so with the save flag set,
            // savePlaylist is called and reports ERROR_SAVING. Only "" turns saving off.
            final boolean isFilenameValid = (!"".equals(filename));
            final boolean save = isFilenameValid &&
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] audioFiles = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The constructor takes only the id and title, so the rest of the
                        // playlist's metadata is copied here to carry over into the expanded list.
                        expander.description = playlist.description;
                        expander.coverUrl = playlist.coverUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.addTracks(audioFiles,
                                                              titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL handled while build ran marks the builder cancelled, and that outcome
            // overrides any list it returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The save runs only after this notice and the EXPANDED broadcast, so the
                // persisted status moves from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio470099_PlaylistManager.playlist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            // Reached when getResources returned null or the builder produced no list.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
        else if (ACTION_CANCEL.equals(action)) {
            /*
             * The cancel action is handled in onStartCommand.
             */
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static playlist holds. It is null before any LOAD, EXPAND or
            // setCurrentPlaylist, and savePlaylist then reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio470099_PlaylistManager.playlist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /*
                 * Handled here rather than in onHandleIntent, so that the "cancelled" flag is set
                 * at once instead of after the intents already queued ahead of it.
                 */
                cancelled = true;
                // The store and builder may be in use on the worker thread. Marking them here lets
                // the running read, write or build see the cancel.
                if (storage != null) {
                    storage.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Calling stopSelf() with no start id stops the service even while other intents
                // are queued, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
