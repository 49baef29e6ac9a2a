package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, track click listener and track menu listener, which is
 * why refreshPlaylistView passes this three times to the PlaylistAdapter constructor.
 */
public class Audio470106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Theme attribute that applyToolbarTheme resolves to a style resource, whose text color
     * becomes the tint for the player controls.
     */
    private static final int THEME_TOOLBAR_STYLE = R.attr.toolbar_theme;
    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by every instance; it is only used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several places compare it with the no_track string to decide whether
     * the title may be overwritten.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy; nearly every method checks it for
     * null before sending the service anything.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view, fillTrackInfoViews applies it after layout, and a newly shown dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of the info dialog; fillTrackInfo always sets artist, album
     * and year to empty, so those sections only show when values come back from a saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up, set from the context menu before showDialog(3) and
     * cleared when the lookup ends. It is saved as a Parcelable, so a lookup in progress survives
     * recreation and forces an immediate playlist reload in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Background lookup currently running; the progress dialog's cancel listener and onDestroy
     * cancel it with interruption.
     */
    MetadataTask loadingTask;
    /**
     * A live stream whose URI equals this value skips the listener stats lookup and goes straight
     * to the info dialog with empty stats. It is volatile so a write from another thread is seen
     * by the main thread.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * decides whether onCreate loads through the manager, whether onStop saves, and whether
     * onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item; expanding its action view is the busy indicator while the playlist
     * expands. It is null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh indicator that came before the menu existed;
     * onCreateOptionsMenu replays it. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is open; its OK button and cancel listener clear it, and
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, so the screen and the service then share one object.
     */
    private Playlist playlist;
    private CacheBinding cacheHandle;
    /**
     * These views are looked up lazily with findViewById; onStop drops trackTitleView and seekBar,
     * and playTrack drops trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource; the share actions use it for the fallback
     * text when no track text exists.
     */
    int appNameResId = -1;
    /**
     * The context menu group (1 to 3) and track index kept while a permission dialog or the
     * write-settings screen is open; -1 means nothing is pending. Every refusal, cancel and
     * completion path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls; applyToolbarTheme replaces both, and the shuffle and repeat
     * indicators use primaryColor when active and secondaryColor when inactive.
     */
    protected int primaryColor = -536870913;
    protected int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called, so onStart does not bind twice and onStop still
     * unbinds when the connection has not completed yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * These five flags gate the context menu entries and the share action; they are only set here,
     * so every entry is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies; each tick flips it, so starting from false the
     * first tick hides the label and the second shows it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted to it, such as showing the info
     * dialog, runs on the main thread whichever thread posts it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, -1 when absent; it is played at most once, then
     * reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the playback service; it both adopts or hands over the playlist and runs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder is a ServiceBinder whose service reference is read with get(), so
            // audioService may still be null afterwards and the code below checks it.
            audioService = (AudioService) ((ServiceBinder) ibinder).service.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so the seek bar and title
            // follow whatever the service is already playing.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // Reconcile the two lists: when the service already holds a non-empty list that is the
            // same playlist, the screen adopts the service's instance, keeping its index and
            // state; a different non-empty list is left playing untouched; an empty or missing one
            // is replaced by this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets this list with resumePosition 0 and auto-resume off, so
                    // nothing resumes from a stored position just because the screen bound.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index from the launch intent wins over autoPlayPending; both are
                // cleared so autoplay happens once per screen launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: on connect it records the reference, then passes the shared
     * cache file name to mergeAndDelete before making this screen's own cache file current with
     * changeCurrentFile.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).service.get();
            cacheConnected = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.changeCurrentFile("Audio470106_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheConnected = false;
            // The cache handle is dropped with the connection so nothing keeps using it after the
            // service goes away.
            cacheHandle = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility change, so stopTimeBlink must force VISIBLE
                // to avoid leaving the label hidden.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time label once a second; it reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop, and refreshPlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio470106.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With title "Song", artist "A", no album and year "1999"
     * the inner text is "Song (A, 1999)"; with only album "B" it is "Song (B)"; with only a year
     * it is "Song (1999)". A shareable item appends a space and its URI. Without a title only the
     * URI is used, and a null item gives an empty argument. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a shareable item gives "title uri" with
                // one space.
                text = audioitem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else {
                // No title: fall back to the URI alone, or leave the text empty when the URI is
                // empty too.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks external storage write permission before a ringtone, notification or alarm sound is
     * set. The request code and track index are stored first, because the permission result and
     * the rationale dialog finish the work later through onRequestPermissionsResult, which reads
     * pendingTrackIndex.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Not yet granted: either explain first, when the platform says a rationale should be
        // shown, or ask directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Only the positive button asks for the permission, reusing the stored request code so
            // onRequestPermissionsResult can map it to the right type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Every code other than the two buttons is treated like a refusal.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio470106.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The context menu group number doubles as the permission request code, so
            // onRequestPermissionsResult switches on 1, 2 and 3 just like the switch below.
            ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 come from the context menu groups. They map to the
        // RingtoneManager types for ringtone, notification and alarm, the only values
        // getRingtoneTypeLabel accepts; any other code sets nothing.
        switch (requestCode) {
            case 1:
                setTrackRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Permission was already granted, so the work is done here and nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis is the oldest
     * age in milliseconds it may still accept. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.action.LOAD", null, this, Audio470106_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the load intent built for
        // downloads, so all of them read and write one playlist file.
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", "Audio470106_playlist.json");
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a track. Real listener stats, meaning any object other than
     * the one ListenerStats.empty() returns, add the stream's current song under the track title
     * and a block of status, listener counts and bitrate; otherwise only the title shows and the
     * stream section stays empty.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats streamingInfo) {
        String shoutcastText;
        // Reference comparison: only the exact object returned by ListenerStats.empty() counts as
        // no stats.
        if (streamingInfo != null && streamingInfo != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With track title "Radio" and stream song "Tune" the title becomes "Radio", two line
            // separators, then "Tune"; an empty stream song leaves just "Radio".
            trackInfoTitle = streamingInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamingInfo.getSongTitle() : audioItem.title;
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, and bitrate, each formatted from a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(streamingInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamingInfo.currentListeners), Integer.valueOf(streamingInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamingInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamingInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamingInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so fillTrackInfoViews hides those three
        // sections for every fresh lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a lookup and shows its result. The lookup fields are cleared at once on the calling
     * thread, and the view work is posted to uiHandler so it runs on the main thread.
     */
    void showTrackInfoDialog(final AudioItem audioitem, final ListenerStats streaminginfo) {
        loadingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so the next lookup creates and prepares a new one.
                    removeDialog(3);
                    fillTrackInfo(audioitem, streaminginfo);
                    // A new result always opens at the top; showingTrackInfo is set before
                    // showDialog so onPrepareDialog fills the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadUri(audioitem.uri);
                }
            });
        }
    }

    /**
     * Shuffle indicator: SEQUENTIAL restores the icon and dims it with secondaryColor, SHUFFLE
     * keeps the icon and tints it with primaryColor, and any other mode restores and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            // A null mode would throw NullPointerException from the enum switch.
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist, the service's playlist, the indicator and
     * the PLAYLIST_MODE preference, in that order. Choosing SHUFFLE reshuffles at once. The
     * options menu passes a null message, so only the on-screen button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list gets the same mode even when it belongs to another playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // When the service holds this very instance, the one adopted in
            // onServiceConnected, it is not shuffled a second time; this keeps both lists in one
            // shuffled order.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        // The mode is stored by name, which getShuffleMode reads back with valueOf.
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat indicator: OFF shows the plain repeat icon dimmed with secondaryColor, ONE_TRACK
     * shows the repeat-one icon in primaryColor, ALL_TRACKS shows the plain icon in primaryColor,
     * and any other value shows the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, this screen's playlist, the indicator and the
     * REPEAT_MODE preference, then shows the message when one is given. The on-screen button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        // The service is told directly, so the mode changes even when it is playing another
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers the back key and touches outside the dialog, so every way out reaches
     * a handler.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons, looking each up only on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when something plays and it is this screen's playlist; a track from
        // another list playing still shows play here.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, a cache key (the track's URI) is given and the
     * service's file for it exists on disk. An empty key counts as not cached.
     */
    private boolean isCachedFileAvailable(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * False for a null URI; while lastBadUrl is null, any non-null URI counts as different.
     */
    private boolean isDifferentFromLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Used when the app may not change system settings (API 23 and up). It stores the pending
     * request and offers the system's write-settings screen for this package; onActivityResult
     * with request code 50 resumes or drops the request.
     */
    private void requestWriteSettingsAccess(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: URI opens the settings entry for this app itself rather
                        // than the general list.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranotia.isyou.ostmemoriesofthealhambra.hhjg"));
                        // Request code 50 is the one onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list. When the service holds no
        // playlist at all, the new one is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The very list already shown: the new list only replaces it, and the index is
                // left as the loader set it.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on a different playlist: it keeps playing its own list and is
                    // not given this one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index when its item there is the one actually playing;
                    // otherwise search the new list by item, then by URI. For example, a service
                    // index of -1 with the current item's URI at position 2 of the new list
                    // selects 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.equalItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that fails isValidIndex, such as -1 when the track is gone, leaves
                    // the new list's own index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries over the service's playback state so the adapter shows the
                // right row state.
                newPlaylist.playbackState = audioService.getState();
            }
            // resumePosition is reset so the service does not resume the swapped-in list from an
            // old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast starts empty and is reused; setText plus show replaces whatever text it
            // had.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colors and applies them. A textColor of -1 means none was supplied, so
     * the color comes from the toolbar theme style; if that style is missing too, primaryColor
     * keeps its previous value. Called from onCreate with -1 and from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, THEME_TOOLBAR_STYLE);
            if (themeId != 0) {
                textColor = ThemeUtils.getStyleTextColor(this, themeId);
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // secondaryColor defaults to primaryColor and is only replaced when the toolbar style
        // resolves.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, THEME_TOOLBAR_STYLE);
        if (toolbarThemeId != 0) {
            // ThemeUtils.toSecondaryColor combines the theme text color with primaryColor for the
            // inactive indicator tint.
            secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.getStyleTextColor(this, toolbarThemeId), primaryColor);
        }
        // Play, pause, previous, next, title and both time labels use primaryColor; the shuffle
        // and repeat indicators start with secondaryColor until updateModeIndicators tints them
        // for the current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * trackIndex is a playlist index; ringtoneType is a RingtoneManager type: ringtone,
     * notification or alarm. Each refusal shows a toast naming the type and leaves all settings
     * unchanged.
     */
    private void setTrackRingtone(int trackIndex, int ringtoneType) {
        // The external storage state must be the mounted value; read-only or absent storage gets a
        // toast naming the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioitem = playlist.getItem(trackIndex);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    // A live stream has no fixed file, so it cannot become a sound.
                    if (audioitem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds are still allowed.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The write happens in SetRingtoneService, which gets the item, the playlist's
                    // asset folder and the type; its result comes back as a RINGTONE_SET or ERROR
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The total time label is looked up on first use and cached.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at trackIndex in this screen's playlist through the service. The service
     * always gets this playlist first, so selecting a row switches the service away from any other
     * list.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The selection moves even when nothing can be played yet, so the row is highlighted
            // once the service arrives.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Play only when the adapter has an item at that index and the service reference exists.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The play action is sent as a service start intent carrying the track index; the same
            // intent is reused for binding below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the service's
            // now-playing text instead of keeping the old title.
            trackTitleView = null;
            // When not bound, binding is requested and onServiceConnected refreshes the UI; when
            // bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the RingtoneManager types for ringtone, notification and alarm are valid; anything else
     * throws IllegalArgumentException, so callers must pass the mapped type, not the menu request
     * code.
     */
    private String getRingtoneTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());
        }
        return label;
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives into the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470106_PlaylistManager.class);
        // The builder makes an empty playlist with the asset path, the stored modes and this class
        // as owner; it is stored with setCurrentPlaylist before the service is started.
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio470106/playlist_898987_702461_470106";
        playlistbuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio470106_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        // Resource ids are passed, not arrays, so the service reads the track files, titles,
        // descriptions and types itself.
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470106_track_files);
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470106_track_titles);
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470106_track_descriptions);
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470106_track_types);
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", "Audio470106_playlist.json");
        // With saving requested here, the EXPANDED branch of PlaylistManagerReceiver does not call
        // savePlaylist again.
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the RecyclerView, restores the saved scroll position and runs any
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist, keeping the
        // existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470106));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex was written by savePlaybackState; 0 when nothing was saved.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay only interrupts a stopped service, or one paused on a different playlist. For
        // example, a service paused on this same playlist keeps its paused track and the request
        // is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when autoplay did not start.
                autoPlayTrackIndex = -1;
            } else {
                // No pending autoplay: nothing to clear, so return early.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Player settings file shared by the shuffle and repeat preferences; the list position and
     * track state go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored. A stored name that is not an
     * enum constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the list scroll position and, when a playlist exists, its playback state and current
     * index in this activity's preferences; called from onPause and before a refresh expands the
     * playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, which is saved as 0 so refreshPlaylistView
            // scrolls to the top.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service and a playlist that isSamePlaylist matches to the service's list;
     * many UI updates depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps get settings access at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a busy indicator, or, without a menu yet, sets
     * startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean flag;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            // The menu is not ready yet; start once it is created.
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the bar up first when it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The pending flag is cleared too, so a later menu creation does not restart the indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player controls in line with the service: when it plays this screen's playlist
     * the seek bar is enabled and tracks position and duration; otherwise every control is reset,
     * the title shows no_track and the list rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, no
                    // text was set yet, or it still reads no_track, so an error or broadcast text
                    // already showing is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position and duration of -1 both mean unknown and display 0:00.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The once-a-second updater only starts while playing; a paused track keeps
                    // its static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on every refresh; only user drags seek, and only
                // while this playlist is playing, though the time label follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Another playlist or no service: the bar is disabled so the user cannot seek someone
            // else's track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores this playlist in the manager's static slot, then asks the manager to write it to the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.action.SAVE", null, this, Audio470106_PlaylistManager.class);
        intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", "Audio470106_playlist.json");
        Audio470106_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blinker toggles the current time label while paused.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Only stops when the time label is cached, then forces it visible so a stop never leaves it
     * hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // 트랙 리스너
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    // 메뉴 팝 이벤트
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. The group id selects the action and the item id
        // carries the row index, which onContextItemSelected reads back; an invalid index gives an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                // Group 6 is track info; it and the item title appear only when the row has an
                // item, while the other entries are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470106_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the write-settings screen; when access is now granted
        // and a request is pending, the ringtone flow continues with the storage check, otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the player buttons by view id; a null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return;
        }
        // Previous and next go to the service only while it plays this list; otherwise they move
        // this list's selection and redraw the rows, or toast when there is no playlist.
        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not
        // the playlist field.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Each tap moves to the next repeat mode and announces it with a toast.
        if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    // 트랙 컨텍스트 메뉴 이벤트
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track index set in onCreateTrackMenu; -1 means the item did
        // not come from that menu.
        int trackIndex = menuitem.getItemId();
        // Every item with a track index is consumed and returns true, even when its feature is
        // disabled; only unknown groups reach the superclass.
        if (trackIndex != -1) {
            int groupId = menuitem.getGroupId();
            // Group 6 goes to the info lookup in the else branch below; the other groups are
            // handled here.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets the nested cases jump past both switches straight to the final
                // return true.
                menuGroups:
                switch (groupId) {
                    // Groups 1 to 3 share one flow: with settings access go straight to the
                    // storage check, otherwise ask for access first; the group number is carried
                    // as the pending request code.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(1, trackIndex);
                                return true;
                            }
                            requestWriteSettingsAccess(1, trackIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(2, trackIndex);
                                return true;
                            }
                            requestWriteSettingsAccess(2, trackIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneAfterPermission(3, trackIndex);
                                return true;
                            }
                            requestWriteSettingsAccess(3, trackIndex);
                            return true;
                        }
                        break;
                    // Share builds the text with buildNowPlayingText and opens a plain text send
                    // chooser; a missing item or playlist only shows a toast.
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioitem = playlist.getItem(trackIndex);
                                if (audioitem != null) {
                                    String text = buildNowPlayingText(audioitem);
                                    // An empty result falls back to the listening_to text filled
                                    // with the app name.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 to 19 handle download, playback and cache actions for the row's
                    // track.
                    default:
                        switch (groupId) {
                            // Download then autoplay, only for a remote track that is not live:
                            // the cache service downloads the file and fires the play intent when
                            // done.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioitem = playlist.getItem(trackIndex);
                                    if (audioitem != null && audioitem.isRemote() && !audioitem.type.isLive()) {
                                        // Each PendingIntent gets its own request code from
                                        // NotificationIds.next(), so two downloads do not share
                                        // and overwrite one PendingIntent.
                                        int requestCode = NotificationIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioitem.title;
                                        Intent playIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_MANAGER_PREFIX", Audio470106_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TITLE", title);
                                        }
                                        // A PendingIntent that reloads this screen's playlist file
                                        // travels with the play intent.
                                        Intent loadIntent = Audio470106_PlaylistManager.createLoadIntent(this, "Audio470106_playlist.json");
                                        playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingintent != null) {
                                            // Bound cache service: call it directly; otherwise
                                            // start it with the same data as an intent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioitem.uri, false, true, pendingintent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", audioitem.uri);
                                            downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT", pendingintent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Download only, same remote and not-live checks, with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioitem = playlist.getItem(trackIndex);
                                    if (audioitem != null && audioitem.isRemote() && !audioitem.type.isLive()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioitem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", audioitem.uri);
                                        downloadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancel a running download; needs the cache service reference.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioitem = playlist.getItem(trackIndex);
                                    if (audioitem != null) {
                                        audioCacheService.cancelDownload(audioitem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Both groups play the row, then fall through to the shared analytics
                            // calls and return true.
                            case 14:
                            case 15:
                                playTrack(trackIndex);
                                break;
                            // Pause and stop act only when this playlist is the service's and the
                            // row is its current track, and clear the resume position first.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Restart from the beginning: the playing track seeks to 0 and its
                            // cache progress is zeroed, while any other track only has its cache
                            // progress zeroed. The rows are redrawn only when something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Delete the cached file, directly or through a DELETE intent when the
                            // cache service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioitem = playlist.getItem(trackIndex);
                                    if (audioitem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioitem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", audioitem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuitem);
                        }
                        // Only cases that leave the inner switch with a plain break reach this
                        // point.
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info: remember the item and open the progress dialog; onPrepareDialog
                // starts the lookup.
                AudioItem audioitem = playlist.getItem(trackIndex);
                if (audioitem != null) {
                    audioitem.type.isLive();
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen: inflates the player controls, wires the buttons and list, restores
        // saved state, reads the autoplay extra, then obtains the playlist, from the manager when
        // expandable or straight from the resource arrays otherwise.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470106_activity_title);
        // The controls live in a ViewStub filled with the music_controls layout; when inflation
        // gives nothing the stub is hidden.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it a new one.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's size does not depend on its content, so item changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource is only looked up once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // These keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when an info dialog was showing or a lookup was
            // pending, so the cached playlist is reloaded at once instead of waiting a day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring this flag lets the refresh indicator restart when the menu is rebuilt
            // after rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit extra triggers autoplay on this path.
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the playlist later, and until then playlist stays null.
        if (!Audio470106_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470106_track_types, R.array.Audio470106_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start reuses a cached playlist for up to a day.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable arrays are built into the playlist right here, with the stored
                // modes and this class as owner, and shown at once.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.path = "Audio470106/playlist_898987_702461_470106";
                Playlist.PlaylistBuilder loadedBuilder = playlistbuilder.addTracks(this, R.array.Audio470106_track_files, R.array.Audio470106_track_titles, R.array.Audio470106_track_descriptions, R.array.Audio470106_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio470106_track_types, R.array.Audio470106_track_files);
            }
            // An expansion already running restarts the refresh indicator.
            if (Audio470106_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change the player volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is track info, id 3 the lookup progress. Each is created once and
        // reused, and onPrepareDialog fills it before every showing.
        switch (id) {
            case 2:
                // The inflated view is kept so fillTrackInfoViews and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                // Indeterminate progress while the lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling only cleans up while a task exists; cancel(true) interrupts
                        // it, and the dialog is removed so the next lookup gets a fresh one.
                        if (loadingTask != null) {
                            loadingTask.cancel(true);
                            loadingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when enabled; refresh is kept only when needRefreshAction
        // is set, and a requested indicator start is replayed once the item exists.
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so late callbacks find
        // no service.
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        // Menu actions; handled is false only for items the superclass should see as well.
        switch (menuitem.getItemId()) {
            // Jumping to the current track needs the service on this playlist; otherwise a toast
            // says there is none.
            case R.id.goto_current_track:
                if (audioService != null && audioService.hasCurrentTrack() && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat submenu items need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text when it has a track, else from
            // this playlist's current item, else the app name. For example, now-playing "Song"
            // with a shareable URI "u" gives the listening_to text for "Song", a space, then "u".
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    // A shareable current item adds its URI, separated by one space only when text
                    // already exists.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : trackText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle submenu items apply the mode without a toast, then still pass through to
            // the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields; trackInfoView must already exist, which
     * both callers check. Each of the artist, album, year, stream and description sections shows
     * its heading, divider and text only when its string is non-empty and is gone otherwise.
     */
    private void fillTrackInfoViews() {
                // An empty title shows the track_has_no_title string.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // posted so it runs after layout has measured the text.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Restore the scroll position saved with the instance state.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
    }

    /**
     * The lookup is over: its task and pending item are cleared.
     */
    static void resetTrackInfo(Audio470106 activity) {
        // Static helpers take the activity explicitly and touch its package-private fields.
        activity.loadingTask = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfoText(Audio470106 activity) {
        // Refills the dialog only when its view exists.
        if (activity.trackInfoView != null) {
            activity.fillTrackInfoViews();
        }
    }

    /**
     * A fresh info dialog starts scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio470106 activity) {
        activity.trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog; for the progress dialog it starts the
        // lookup matching the pending item.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                fillTrackInfoViews();
            }
        } else if (id == 3) {
            // The info dialog is only filled while it is meant to be showing.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get listener stats, unless the URI equals lastBadUrl, in which case
                // the info dialog opens at once with empty stats.
                if (item.type.isLive()) {
                    if (isDifferentFromLastBadUri(item.uri)) {
                        pendingItem = item;
                        Audio470106_StatsCallback listener = new Audio470106_StatsCallback(this, item);
                        MetadataFetchTask statsTask = new MetadataFetchTask(listener);
                        loadingTask = statsTask;
                        statsTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, ListenerStats.empty());
                    return;
                }
                // Non-live tracks get tag metadata: bundled assets are read from an asset file
                // descriptor, anything else by URI over HTTP.
                pendingItem = item;
                TrackInfoListener listener = new Audio470106_TagsListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    loadingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // With folder "f" and file "a.mp3" the asset path is "f/a.mp3"; a null or
                        // empty folder leaves the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        // A missing asset clears the lookup state and posts the info dialog with
                        // only the item's title and description on the handler.
                        exception.printStackTrace();
                        loadingTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio470106_DescriptionRunnable(this, item));
                        }
                        return;
                    }
                }
                HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                loadingTask = httpTask;
                httpTask.execute(new String[] {item.uri});
                return;
            }
            // No pending item: an error toast is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new Audio470106_ErrorToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry matching the stored shuffle mode is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                // OFF is checked unless the stored mode is ONE_TRACK or ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneAfterPermission and map to the ringtone, notification
        // and alarm types; the track index is the one stored before asking. A denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back to the screen, a playlist last expanded is rebuilt again, and a saved
        // one is reloaded if under a day old.
        if (playlistExpandable) {
            AdManager.resume();
            // The manager's last status decides the action: EXPANDED rebuilds from the resource
            // arrays, SAVED reloads from the file.
            PlaylistStatus status = Audio470106_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across the configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the track info state, the lookup in progress, the title text and the refresh
        // flags, using the keys onCreate reads back.
        super.onSaveInstanceState(bundle);
        // The pending item is written only when a lookup is in progress, so onCreate sees null
        // otherwise.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; the flag set first prevents a second bind before the
        // connection completes.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, so the player starts even when
            // nothing is playing yet.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none exists; onStop unregisters them and sets them
        // back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.STATE_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Results of the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The UI is refreshed right away; without a service yet it shows the stopped state until
        // onServiceConnected refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio470106_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even one not yet connected, and resets both flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        // -1 means no swatch color; the controls background then stays as it is, but the controls
        // are still re-tinted.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Chooses this screen's layout when the superclass asks for the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts; it only
     * compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist becomes this screen's
     * playlist, a failed load triggers an expansion, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service exists and
                // either has no playlist or is on this same one, so it should get the new list.
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The manager leaves its result in a static slot; the stored modes are applied
                // over whatever the file held.
                Playlist loadedPlaylist = Audio470106_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Order matters: the service's current track is carried into the new list
                    // first, then the rows are drawn from it.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back at once, refreshing the saved file.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // The saved playlist could not be loaded, so it is rebuilt from the resource arrays.
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as a load, without saving, since the expansion request already asked
            // the manager to save.
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Audio470106_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh indicator stops whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR is examined; PLAYLIST_SAVED needs no response. An unknown STATUS string
            // makes valueOf throw IllegalArgumentException.
            if (!"com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the player controls; all are ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.STATE");
                intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with progress at zero;
                // Stopped resets progress and blanks a shown title; Playing runs a full refresh,
                // restarting the updater; Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so their play state icons follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek reported by the service moves the bar and time label.
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty now-playing text shows no_track; a non-empty one is blanked instead while
            // the service is stopped and a real title is showing.
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR puts the service's message in the title when
            // one is given.
            if (!"com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's per-track status in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio470106 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist, cache service and
            // player service; it returns whether any cache entry changed so onPostExecute knows
            // whether to redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The two CacheSettings flags gate keeping downloaded files and starting queued
                // downloads.
                boolean useLocalCache = CacheSettings.isCacheAllowed();
                boolean canDownload = CacheSettings.isQueueEnabled();
                // With a player service each track's play status is reconciled too; without one
                // only persistence is.
                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with
                    // AudioItem.empty(), and the status update further down is skipped because
                    // onCurrentPlaylist is false.
                    AudioItem playingItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.isSameTrack(playingItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A persistent entry loses persistence when keeping files is off
                                // or its file is gone; a downloaded entry becomes persistent when
                                // the file is there and allowed, or is reset to NONE otherwise.
                                if (cacheItem.persistent) {
                                    if (!(useLocalCache && activity.isCachedFileAvailable(cacheItem.uri))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useLocalCache && activity.isCachedFileAvailable(cacheItem.uri)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when the queue is enabled
                                // and the track is remote and not live; entries still marked
                                // PLAYING or STREAMING that are not the service's current item
                                // become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLive()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!onCurrentPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left unchanged.
                            if (onCurrentPlaylist && isPlayingItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the persistence rules above apply; entries
                    // that are neither persistent nor downloaded are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    if (useLocalCache && activity.isCachedFileAvailable(cacheItem.uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useLocalCache && activity.isCachedFileAvailable(cacheItem.uri)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
