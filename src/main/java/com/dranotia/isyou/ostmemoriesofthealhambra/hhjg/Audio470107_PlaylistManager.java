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

/**
 * A service to manage expanding/loading/saving {@link Playlist}s.
 * If a new {@link Intent} is sent while an existing operation is in progress,
 * the new Intent's action will be buffered until the current action is complete.
 * Actions therefore execute serially, not in parallel.
 * Successful operations will set static variable referencing a {@link Playlist} object,
 * and broadcasts status message(s).
 */

public class Audio470107_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.";
    /**
     * This prefix differs from ACTION_PREFIX, so receivers should use these constants rather than
     * build the keys.
     */
    private static final String EXTRA_PREFIX =
            "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.";
    /**
     * Shared by setStatus and readStatus; both must use the same file and the "STATUS" key.
     */
    private static final String PREFS_NAME =
            "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when a LOAD Intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the main thread reads these fields in onStartCommand and onDestroy while
     * the worker thread writes them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the Playlist outlives this service, which is destroyed once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio470107_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio470107_PlaylistManager.class.getSimpleName());
    }

    /**
     * Create an {@link Intent} specifying to load a {@link Playlist} from a file.
     * The age of the file is not checked.
     * @param context the {@link Context} to use to construct the {@link Intent}.
     * @param filename the name of the input file containing the {@linkplain Playlist} to load.
     * @return the constructed {@link Intent}.
     */
    static Intent buildLoadIntent(Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null,
                context, Audio470107_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 bypasses the age check, unlike the 24 h default used when the extra is missing.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(result);
    }

    /**
     * Load a {@link Playlist} from a file.
     * Null is returned if loading was cancelled or failed.
     * @param filename the name of the input file containing the {@linkplain Playlist} to load.
     * @param maxAgeMillisecs maximum age of the input file in order to load it,
     *                        or &le;0 to bypass age check.
     * @return the loaded {@link Playlist}, or null if an error occurred or loading was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;

        this.fileStore = new Playlist.PlaylistFileStore();
        if (this.fileStore != null) {
            try {
                // The time is taken before the read, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                this.fileStore.read(this, filename);
                // If the read was cancelled or failed without throwing, the result stays null and
                // the status is left as the caller set it.
                if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
                    long age = now - this.fileStore.timestamp;
                    // A maxAgeMillisecs of 0 or less skips the check. Otherwise the file counts as
                    // fresh only if 0 <= age <= max: with the 24 h default (86,400,000 ms), a file
                    // written 25 hours ago is STALE, and a timestamp later than now is also STALE.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        result = this.fileStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (result);
    }

    /**
     * Read the current status of a {@link Playlist}'s load/expand/save operation.
     * @param context the {@linkplain ContextWrapper} requesting the status.
     * @return the current status (maybe {@link PlaylistStatus#UNKNOWN})
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // Stored values come only from setStatus via name(); valueOf throws on a name that is
            // not a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return (result);
    }

    /**
     * Retrieve the PREFIX for an action name to broadcast.
     * @return the PREFIX for an action name to broadcast.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the specified {@link Playlist} as the loaded one.
     * @param playlist the {@linkplain Playlist} to set as the loaded one.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save a {@link Playlist} to a file.
     * Broadcasts an error if the arguments are invalid or saving failed.
     * @param playlist the {@link Playlist} to save.
     * @param filename the destination file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        // A null Playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onStartCommand and onDestroy can reach the store while it
            // writes.
            this.fileStore = new Playlist.PlaylistFileStore(playlist);
            if (this.fileStore != null) {
                try {
                    this.fileStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio470107_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    result = true;
                } catch (IOException e) {
                    result = false;
                    e.printStackTrace();
                }
            }
        }

        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the current status of a Playlist's load/expand/save operation.
     * @param status the current status of a Playlist's load/expand/save operation.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is stored in SharedPreferences as well as the field, so other components can
        // read it through readStatus without a reference to this service. commit() writes it
        // before the next step.
        this.status = status;
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current status, along with optional filename and playlist ID.
     * @param filename the filename to include on the error broadcast, or null.
     * @param playlistId the playlist ID to include on the error broadcast, or null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus last stored, so callers set the status before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Return the static instance of a loaded {@link Playlist}.
     * @return the static instance of a loaded {@link Playlist}.
     */
    static Playlist getLoadedPlaylist() {
        return (loadedPlaylist);
    }

    /**
     * Indicate whether any Playlist is currently being loaded or expanded by the service.
     * @param context the {@linkplain ContextWrapper} request the status.
     * @return true if any {@link Playlist} is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return ((curStatus == PlaylistStatus.LOADING)
                || (curStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicate whether any Playlist is currently being saved or expanded by the service.
     * @param context the {@linkplain ContextWrapper} request the status.
     * @return true if any {@link Playlist} is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        // EXPANDING counts as saving too, because an expand may end in a save.
        return ((curStatus == PlaylistStatus.SAVING)
                || (curStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicate whether any Playlist is currently being expanded by the service.
     * @param context the {@linkplain ContextWrapper} request the status.
     * @return true if any {@link Playlist} is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it is set up here before any Intent is handled;
        // broadcasts stay inside the app process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; any other read or write is marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null)
                && (this.fileStore.isPending() || this.fileStore.isRunning())) {
            // Stop the file store unless a save is in progress
            this.fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            // Stop any expansion still in progress
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOAD the Playlist from a file, and make it the loaded one
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename is an ERROR_LOADING; the null filename is left off the
                // broadcast.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If a cancel() was requested, abort
                if (this.cancelled || ((this.fileStore != null) && this.fileStore.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                // If load succeeded, broadcast new Playlist as the loaded one
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast so receivers calling
                    // getLoadedPlaylist() see the new Playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND the currently loaded Playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = loadedPlaylist,
                        expanded = null;
                final String loadedId = (loaded == null) ? null
                                                         : loaded.id;
                // A missing extra reads as 0, which is not a valid resource ID, so all four arrays
                // must be given.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Abort expanding if there is no loaded Playlist; skip it if cancelled
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                } else {
                    Resources resources = getResources();

                    // Expand the currently loaded Playlist from the given resource arrays
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions =  resources.getStringArray(descriptionsResId),
                                    trackTypes =  resources.getStringArray(trackTypesResId);
                            // The builder only takes id and title, so the rest of the metadata is
                            // copied to keep it on the expanded Playlist.
                            this.expander.description = loaded.description;
                            this.expander.coverUrl = loaded.coverUrl;
                            this.expander.author = loaded.author;
                            this.expander.category = loaded.category;
                            this.expander.shuffleMode = loaded.shuffleMode;
                            this.expander.repeatMode = loaded.repeatMode;
                            expanded = this.expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // If cancel() was requested while expanding, cancelled
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                }
                // If the expansion failed, abort
                else if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                // If expansions succeeded, broadcast new Playlist as the loaded one
                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting for the same reason as in LOAD.
                    loadedPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }

                // Save it if requested
                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE the loaded Playlist
                setStatus(PlaylistStatus.SAVING);
                // This saves whichever Playlist is loaded when the Intent is handled, not when it
                // was sent; null ends in ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                // so that it starts at the earliest possible moment,
                // as pending actions are not serviced in parallel,
                // only serially.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel is handled here, not in onHandleIntent, because this runs as soon as the
            // Intent arrives while onHandleIntent only gets it after every earlier queued action.
            // The flag and the cancelled states let an in-flight load or expand see the request.
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL Intent is still queued; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
