/*
 * Runs one audio playlist screen: it builds or loads the playlist, binds to AudioService for
 * playback, and keeps the controls, seek bar and list rows in step with the service. Playlists
 * from plain resource arrays are built in place. Expandable ones go through
 * Audio470099_PlaylistManager, which answers with local broadcasts and hands the finished Playlist
 * back through a static getter. onStart binds the service and registers three local receivers, and
 * onStop undoes both; playbackConnection then reconciles the activity's playlist with the
 * service's and runs any pending auto-play. Long-press items set ringtones once WRITE_SETTINGS and
 * storage permission are settled, share rows, drive the cache service, or fetch track info into
 * managed dialogs, while shuffle and repeat choices live in SharedPreferences and are applied to
 * both playlists.
 */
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio470099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" argument, whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;

    /**
     * Overwritten in onStart from PodcastPreferences, so STREAM only holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means not looked up yet. onCreate resolves it once, and both share paths pass it to
     * AppInfo.getAppName for the fallback text used when nothing better can be shared.
     */
    int appNameResId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and several paths compare it with the no_track string
     * to tell the placeholder apart from a real title.
     */
    private String statusText;
    /**
     * Set only by onCreateOptionsMenu. It stays null until the menu exists, or when the refresh
     * item was removed; showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true only for
     * playlists that need expanding, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshAction call that came before the menu existed, so onCreateOptionsMenu
     * can replay it; saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Permission request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * pendingTrackIndex it lives through the rationale dialog, the system settings screen and the
     * permission prompt, and every exit path resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio470099.CacheUpdateTask cacheTask;
    /**
     * Request to start track 0 once both playlist and service are ready. onCreate resets it to
     * false, and refreshAdapter or playbackConnection consume it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track arrays need expanding through Audio470099_PlaylistManager. It gates the
     * save in onStop and the reload in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * View references looked up lazily on first use. onStop nulls trackTitleView and seekBar, so
     * those two are found again after the next start.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One Toast object that showToast reuses for every message.
     */
    private Toast toast = null;
    /**
     * Starting values only. onCreate calls applyThemeColors(-1), which replaces primaryColor when
     * the toolbar theme resolves and always recomputes secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Set when the playback connection arrives and cleared in onDestroy; most actions do nothing
     * while it is null. serviceBinding marks a bindService call whose connection has not arrived,
     * so onStart does not bind twice and onStop unbinds in either state.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions fall back to
     * startService intents for AudioCacheService, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    /**
     * Feature switches, checked when the long-press menu is built and again when its items are
     * chosen; shareMenuEnabled controls only the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinkTimer tick, so the current-time label alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; the first
     * place that acts on it resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Non-null only while registered, from onStart to onStop; the null checks there keep each
     * receiver registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog and filled by
     * fillTrackInfoViews.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be shown. Closing the dialog clears it, and onCreate
     * uses it to load the playlist without delay after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's scroll offset and texts. They are written before the dialog shows and
     * saved in onSaveInstanceState, so a recreated activity redraws the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null from the menu choice until the fetch ends or is
     * cancelled, and saved across recreation so the fetch restarts. metadataTask is the running
     * task, which the progress dialog's cancel or onDestroy stops.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * URL checked by isNotLastBadUrl. Being volatile, a write from any thread is visible to later
     * reads on the UI thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Build the context menu for the track specified by position
        AudioItem item;

        // An unknown row gets no header and no items, so nothing is shown for it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each entry uses the row position as its item id and a group id that
        // onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // A null item still gets the sound and share entries, only without the info entry.
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add the "Track Info" action to the menu
            menu.add(
                    6, // groupId
                    position, // itemId
                    Menu.NONE, // order
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in startRingtoneService.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(
                    1, // groupId
                    position, // itemId
                    Menu.NONE, // order
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(
                    2, // groupId
                    position, // itemId
                    Menu.NONE, // order
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(
                    3, // groupId
                    position, // itemId
                    Menu.NONE, // order
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(
                    4, // groupId
                    position, // itemId
                    Menu.NONE, // order
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share text for one item. Example: title "Song", artist "Ann", no album and year "1999" give
     * "Song (Ann, 1999)". A shareable item then gets a space and its URI. Without a title, only
     * the URI is used. The text is finally wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        String album;
        String artist;
        String extra;
        boolean showArtist;
        boolean showAlbum;
        boolean showExtra;

        // Starts empty, so a null item gives listening_to formatted with an empty string.
        title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                extra = item.year;

                showArtist = artist != null && artist.length() > 0;
                showAlbum = album != null && album.length() > 0;
                showExtra = extra != null && extra.length() > 0;

                // The parenthesis appears only when at least one of artist, album and year is
                // non-empty. With album "Live" alone the text is "Song (Live)"; with all three
                // empty it stays "Song".
                if (showArtist || showAlbum || showExtra) {
                    title = title + " (";

                    if (showArtist) {
                        title += artist;

                        if (showAlbum) {
                            title += ", " + album;
                        }

                        if (showExtra) {
                            title += ", " + extra;
                        }
                    } else if (showAlbum) {
                        title += album;

                        if (showExtra) {
                            title += ", " + extra;
                        }
                    } else if (showExtra) {
                        title += extra;
                    }

                    title += ")";
                }

                // If the item is shareable, append its URI to the title
                if (item.isShareable()) {
                    // The space goes in only when text precedes it.
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }
            } else {
                // No title
                title = "";
                // Here the title is null or empty, so the text is just the URI, or stays empty
                // when the URI is null or empty; the shareable check is not made on this path.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title += item.uri;
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    private void setSoundWithPermission(int what, int index) {
        // The pair is stored before any check, so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can all resume the same request.
        pendingPermissionCode = what;
        pendingTrackIndex = index;

        int writeStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, either a rationale dialog comes first or the system prompt
        // is shown at once; both pass the what value as the request code.
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code arrives back as requestCode in
                                // onRequestPermissionsResult, which maps 1, 2 and 3 to ringtone,
                                // notification and alarm and then uses pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio470099.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later result cannot act on it.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
            }
        } else {
            // Permission is already held, so the sound is set at once. Codes other than 1, 2 and 3
            // do nothing.
            switch (what) {
                case 1:
                    startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared right away because no asynchronous step follows on this path.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds, as the extra's name says. Callers pass
     * Audio470099_PlaylistManager.DEFAULT_PLAYLIST_TIMEOUT_MILLISECS (one day) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent;

        loadIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.LOAD",
                null, this, Audio470099_PlaylistManager.class);
        // The file name must match the one in expandPlaylist, savePlaylistFile and the load intent
        // built for group 11 in onContextItemSelected.
        loadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME",
                "Audio470099_playlist.json");
        loadIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The manager answers through PlaylistManagerReceiver: PLAYLIST_LOADED installs the loaded
        // playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        startService(loadIntent);
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The fetch is over once this runs, so the task and pending item are dropped at once;
        // onSaveInstanceState then no longer saves the item for a restart.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted so the dialog work runs on the handler's thread whatever thread calls this
            // method.
            handler.post(new Runnable() {
                public void run() {
                    // Drops the progress dialog. removeDialog also discards it, so the next fetch
                    // gets a newly built one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info;

                    // Lines are separated by the platform line separator
                    final String LINE_SEPARATOR = System.getProperty("line.separator");

                    // Stats count only when non-null and not the very object ListenerStats.empty()
                    // returns, compared by reference; otherwise the listener section stays empty.
                    if (stats != null && stats != ListenerStats.empty()) {
                        if (stats.getSongTitle().length() > 0) {
                            // With item title "Radio" and song title "Tune", the dialog title is
                            // "Radio", a blank line, then "Tune". An empty song title leaves just
                            // "Radio".
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online. Five lines follow, joined by
                        // the platform line separator: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        int resId = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        info = getString(resId) + LINE_SEPARATOR +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + LINE_SEPARATOR +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + LINE_SEPARATOR +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + LINE_SEPARATOR +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }

                    trackInfoShoutcast = info;
                    // Artist, album and year are cleared, so fillTrackInfoViews hides their
                    // sections; only the title, listener stats and description can show on this
                    // path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is current and tints it with the primary color. SEQUENTIAL
     * and any other mode reset the drawable and tint it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist;

        // The activity's playlist and the service's playlist both get the mode, and each is
        // shuffled once when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // No bound service, or a service without a playlist, is skipped.
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the service playlist is our active playlist instance, then we already shuffled it.
                    if (!servicePlaylist.matches(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // Without an activity playlist there is no earlier shuffle to reuse, so the
                    // service playlist is shuffled here.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Saved so getShuffleModePref, which the shuffle button and the options menu read, returns
        // the new mode; commit writes synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        // Toolbar menu choices pass null, so only the shuffle button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in tint: primary for ALL_TRACKS, secondary for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Repeat mode reaches the service through its own setter, not through its playlist field
        // as in setPlaylistMode, and no reshuffle is involved.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Stored so getRepeatModePref drives the next press of the repeat button: OFF, then
        // ONE_TRACK, then ALL_TRACKS, then OFF again.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling the dialog goes to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while the service plays this screen's playlist. With music from another
        // playlist playing, this screen keeps showing the play button.
        boolean showPause = isPlaying && isPlayingPlaylist();

        // Looked up lazily because the controls come from a ViewStub inflated in onCreate.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadUrl, the last stream URL whose status
     * page could not be read. While lastBadUrl is null, every non-null URL passes.
     */
    private boolean isNotLastBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    private void requestSettingsPermission(int what, int index) {
        // Stores the request so onActivityResult can continue with it after the settings screen
        // closes.
        pendingPermissionCode = what;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                       public void onClick(DialogInterface dialog, int which) {
                                                           switch (which) {
                                                               case DialogInterface.BUTTON_POSITIVE:
                                                                   // Opens the system screen for letting this package
                                                                   // change system settings; onActivityResult receives
                                                                   // REQUEST_WRITE_SETTINGS when the user returns.
                                                                   Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                                   permissionIntent.setData(Uri.parse("package:com.dranotia.isyou.ostmemoriesofthealhambra.hhjg"));
                                                                   startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                                                                   break;

                                                               case DialogInterface.BUTTON_NEGATIVE:
                                                               default:
                                                                   pendingPermissionCode = -1;
                                                                   pendingTrackIndex = -1;
                                                                   break;
                                                           }
                                                       }
                                                   };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means none was supplied. The color is then the toolbar theme's text
     * color at primary-text opacity, and if that theme attribute does not resolve, the previous
     * primaryColor is kept. Title, times and transport buttons use the primary color. The shuffle
     * and repeat indicators use the secondary color.
     */
    private void applyThemeColors(int primaryColor) {
        int resId;

        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        } else if ((resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0) {
            this.primaryColor = ThemeUtils.toAccentColor(ThemeUtils.getStyleTextColor(this, resId));
        }

        // The secondary color is the toolbar theme's text color at half the primary color's
        // opacity. It equals the primary color when no toolbar theme resolves.
        secondaryColor = this.primaryColor;
        if ((resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0) {
            secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.getStyleTextColor(this, resId), this.primaryColor);
        }

        // Each control is optional, and a missing view is skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private void startRingtoneService(int index, int ringtoneType) {
        AudioItem item;

        // Is external storage mounted?
        String storageState = Environment.getExternalStorageState();
        // Checks run in order, and the first failure shows a long toast: storage mounted, playlist
        // present, index valid, item not live, and telephony for the ringtone type.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        item = null;
        if (playlist != null) {
            // An invalid index leaves item null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // If this is a live sound stream, show an error
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // If this does not have telephony, show an error
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the playlist folder and the ringtone type;
                // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        // Looked up once and reused; unlike the title view and seek bar, onStop does not clear it.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrack(int index) {
        // The index is recorded even when nothing else happens below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter;
        AudioItem item;

        // The item is read through the adapter, so when the adapter is missing or has no item at
        // this index the method returns before touching the service. recyclerView must already
        // exist, which onCreate ensures.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item == null)
            return;

        // Without a bound service nothing plays.
        if (audioService != null) {
            // The service takes this playlist and starts the track from the beginning instead of
            // resuming a saved position.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The intent goes to the service's own class with the play action it reports, and the
            // track index as an extra.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Cleared so setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        // For "Audio" the result is "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        int resId = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // The text is remembered before the view check, so it survives until the view exists.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        Intent expandIntent;

        // Sends EXPAND to Audio470099_PlaylistManager: the track resource arrays go as extras, and
        // the playlist settings travel through the manager's static current playlist.
        expandIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio470099_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same path as the playlist onCreate builds directly from the arrays.
        builder.path = "Audio470099/playlist_898987_702461_470099";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Modes come from the stored preferences, not from the current playlist.
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClassName = getClass().getName();

        // Set this before sending the intent to the service
        Audio470099_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470099_track_files);
        expandIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470099_track_titles);
        expandIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470099_track_descriptions);
        expandIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470099_track_types);
        expandIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME",
                "Audio470099_playlist.json");
        // Asks the manager to also save the result to the same JSON file that loadPlaylist reads.
        expandIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The refresh indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call builds the adapter with this activity as click, long-press and menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470099));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index written by savePlaybackState to this activity's own preferences file, 0 if
            // never saved.
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits for both the playlist and the service, so it runs from whichever of
        // refreshAdapter and onServiceConnected sees both first.
        if (playlist != null && audioService != null) {
            // The track from the launching intent plays only if the service is stopped, or paused
            // on a different playlist. Either way the request is consumed by resetting it to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0 /* index */);
                }
            } else {
                // Auto-play was not requested
                return;
            }

            // Reached after either branch, so a pending request is used at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Keys in the file from getPrefs. Values are stored as enum names and read back with valueOf,
     * so renaming an enum constant makes saved choices unreadable.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Keys in this activity's own preferences file from getPreferences, written by
     * savePlaybackState.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    /**
     * Matched in onActivityResult; the permission prompts use the codes 1 to 3, which come back
     * through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat choices; any screen that opens the
        // same name sees the same values.
        return getSharedPreferences("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;

        // With nothing stored, the default name "OFF" gives OFF. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException. The fallback below
        // runs only when getPrefs returns null.
        prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;

        // With nothing stored, the default name gives SEQUENTIAL; an unknown stored name makes
        // valueOf throw, and the fallback below runs only when getPrefs returns null.
        prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        int listIndex;

        // Nothing is saved when the layout manager is missing. If no row is fully visible, index 0
        // is stored, which refreshAdapter later scrolls to.
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    // Playback state and current index are added only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // The check most UI paths rely on: the service holds a playlist that isSamePlaylist
        // accepts as this screen's. With no service or no playlist it is false.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean hasWriteSettings = true;

        // Before Android 6.0 (API 23) the write-settings permission comes with installation, so it
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        }

        return hasWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, counts as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view is expanded now; otherwise the
        // request is kept in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred request is dropped even when there is no menu item.
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call rather than cached, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Make sure we are using the right playlist
            if (audioService == null || !isPlayingPlaylist()) {
                // Idle state: disabled bar at 0, play button, zero times, the placeholder title,
                // no blinking, and a redraw of all rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                // We know the duration
                seekBar.setMax(audioService.getDuration());

                // A title already set, such as an error message, is kept; only a missing title or
                // the placeholder is replaced by the service's now-playing text.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Send position updates
                int position = audioService.getPosition();
                String textPosition = "0:00";

                // -1 means no known position, so the bar goes to 0 and the label shows "0:00". The
                // duration gets the same treatment below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    textPosition = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(textPosition);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second progress ticker, which reposts itself while the service
                // keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act here. Seeking happens only while the service holds this
                    // playlist, but the time label follows the drag either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        Intent saveIntent;
        saveIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.action.SAVE", null,
                this, Audio470099_PlaylistManager.class);
        saveIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME",
                "Audio470099_playlist.json");
        // The manager takes the playlist from its static slot, so the slot is set before the
        // intent is sent; the PLAYLIST_SAVED reply is ignored.
        Audio470099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its place, by finding the service's
        // current track in the new list. Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist matches the activity's current one, no search is
                // needed. Otherwise the service must be on the same playlist, or this method
                // returns and leaves the service alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on within the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there equals the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URI. Example: the current item sat at 3 and now
                    // sits at 5 after reloading, so index becomes 5.
                    if (index == -1 || !AudioItem.equalItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so an empty service receives
            // newPlaylist. resumePosition is reset to 0 here, as everywhere else the service's
            // playlist is replaced.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the ServiceBinder it returns.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio470099.this.serviceBound = true;
            updatePlaybackUi();

            // A service paused on this playlist makes the time label blink, as the Paused
            // broadcast does.
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;
                servicePlaylist = Audio470099.this.audioService.getPlaylist();

                // An empty service receives this playlist without resuming a saved position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio470099.this.audioService.setPlaylist(playlist);
                    Audio470099.this.audioService.resumePosition = 0;
                    Audio470099.this.audioService.setAutoResume(false);
                } else {
                    // For the same playlist the activity adopts the service's instance, so both
                    // share one object with the service's current index, modes and order, and the
                    // adapter shows that object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        Audio470099.this.audioService.resumePosition = 0;
                        Audio470099.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter;

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play runs here unconditionally, unlike refreshAdapter, which
                // plays only when the service is stopped or paused on another playlist. The
                // explicit track from the launching intent takes priority over autoPlayPending.
                // Without a playlist yet, both requests stay set for refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0 /* index */);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored preferences, not the adopted playlist.
            updateShuffleIcon(getShuffleModePref());
            updateRepeatIcon(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio470099.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // On connect, mergeAndDelete is called with the shared "audio_cache.dat" name, then
            // changeCurrentFile with this screen's own "Audio470099_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.changeCurrentFile("Audio470099_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private Blinker blinkTimer = new Blinker(new Runnable() {
        public final void run() {
            // Does nothing before the current-time view has been looked up; each tick shows or
            // hides the label and flips the flag for the next tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            int position;
            String textPosition;

            // The ticker stops when the service is gone or onStop has cleared seekBar.
            if (audioService == null || seekBar == null) {
                return;
            }

            position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                textPosition = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                textPosition = "0:00";
            }

            setCurrentTimeText(textPosition);

            // Reposts only while playing, so a pause or stop ends the chain.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private void stopBlinking() {
        // Stops the timer and leaves the label shown; while currentTimeView has not been looked
        // up, it does nothing.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the write-settings screen: with the permission now held,
            // setSoundWithPermission continues the stored request, which may still ask for storage
            // permission; without it the request is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // super is called for every code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v != null) {
            int viewId = v.getId();

            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist, even when the service was on another playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop only send the service's actions; nothing happens without a
                // service.
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only this playlist's index moves and the rows redraw; nothing starts
                // playing.
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same rule as previous, with next called with AdvanceTrigger.MANUAL when only the
                // local playlist moves.
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than a playlist, so it works before any
                // playlist exists.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                // Each press moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent cacheIntent;
        Intent loadIntent;

        // The item id is the row position set in onCreateTrackMenu, and the group id selects the
        // action.
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // WRITE_SETTINGS is settled first. The storage permission is then handled
                        // inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }

                    }
                    // Reported as handled even when the feature is off, so the event goes no
                    // further.
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;

                case 4:
                    // Shares the selected row, not the playing track; buildNowPlayingText gives
                    // the text, with the app name as the fallback when it is empty.
                    if (shareEnabled) {
                        String nowPlaying;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                nowPlaying = buildNowPlayingText(selectedItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // Track info: only the pending item is set here. onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the fetch, and the item is saved across a restart so
                // the fetch can resume.
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem;
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            // Before displaying the dialog, get the track info from the URL.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                case 11:
                    // Download-then-play for remote, non-live items: the play request is wrapped
                    // in a PendingIntent and given to the cache service with the download. Local
                    // or live items fall through to true with no action.
                    if (playlist != null) {
                        AudioItem selectedItem;

                        selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLive()) {
                            int requestCode;
                            Intent playIntent;
                            PendingIntent pendingPlayIntent;
                            Playlist currentPlaylist;
                            String title;

                            // Request codes from NotificationIds.next() keep each PendingIntent
                            // distinct; PendingIntents with the same code and an equal intent
                            // would share one record and its extras.
                            requestCode = NotificationIds.next();

                            currentPlaylist = playlist;
                            title = selectedItem.title;

                            playIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                // The playlist id, the manager's action prefix, the title, and a
                                // PendingIntent for loading the saved playlist file all travel
                                // with the play request.
                                playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio470099_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TITLE", title);
                            }

                            loadIntent = Audio470099_PlaylistManager.createLoadIntent(this,
                                    "Audio470099_playlist.json");
                            playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                            pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent leads to the unable-to-start toast instead of a
                            // download.
                            if (pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                // play intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    cacheIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                case 12:
                    // Download to the cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        // Plain download under the same remote, non-live rule; sent by intent it
                        // carries AUTOPLAY false.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                cacheIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    return true;

                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    return true;

                // Both 14 and 15 play the row and then leave the switch to reach the shared return
                // below.
                case 14:
                case 15:
                    // Play
                    playTrack(trackIndex);
                    break;

                // Pause and stop act only when the service holds this activity's playlist and the
                // row is the current track. Otherwise nothing happens, but the item is still reported as
                // handled.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        Intent pauseIntent;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        Intent stopIntent;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;

                case 18:
                    // Restart
                    boolean restarted = false;

                    // Restart: when this row is the current track of the playlist the service
                    // holds, the service rewinds it and its saved cache progress is zeroed. For
                    // any other row only the saved progress is zeroed, which needs the cache
                    // service. Rows redraw only after a change.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            restarted = true;
                        } else {
                            // Not active
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                restarted = true;
                            }
                        }

                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        // The cached copy is deleted by a direct call, or by a DELETE intent while
                        // the cache service is not bound.
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                return true;
                            } else {
                                cacheIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    return true;

                default:
                    // Unknown groups go to the base class.
                    return super.onContextItemSelected(item);
            }

            // Only the break from groups 14 and 15 reaches this.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        // Rows without a position go to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470099_activity_title);

        // Inflate the music control panel
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated panel keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlStub.setInflatedId(View.NO_ID);

            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // Every control is optional; those present send their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list must exist in the layout, since later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        trackInfoPending = false;

        // Restores the info dialog state, title and refresh flags under the same keys
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch that was running at save time makes the playlist load with
            // maxAge 0.
            if (pendingItem != null) {
                trackInfoPending = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent can ask for a specific track through "AutoPlayTrack".
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its JSON file, and
        // PLAYLIST_NOT_LOADED later falls back to expanding. A plain one is built here from the
        // four resource arrays and shown at once.
        if (!Audio470099_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean needsExpansion = Playlist.isExpandable(this,
                    R.array.Audio470099_track_types, R.array.Audio470099_track_files);

            playlistExpandable = needsExpansion;

            if (needsExpansion) {
                needRefreshAction = true;
                long maxAge = Audio470099_PlaylistManager.DEFAULT_PLAYLIST_TIMEOUT_MILLISECS;

                if (showingTrackInfo || trackInfoPending) {
                    // Finish loading playlist ASAP
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder;
                Playlist.PlaylistBuilder tracksBuilder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470099/playlist_898987_702461_470099";

                // addTracks returns the builder that the remaining settings are made on.
                tracksBuilder = builder.addTracks(this,
                        R.array.Audio470099_track_files,
                        R.array.Audio470099_track_titles,
                        R.array.Audio470099_track_descriptions,
                        R.array.Audio470099_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleModePref();
                tracksBuilder.repeatMode = getRepeatModePref();
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy and will broadcast its result. A fresh launch still works out
            // whether the playlist is expandable, while a recreated one keeps the flags restored
            // above.
            if (savedInstanceState == null) {
                boolean needsExpansion = Playlist.isExpandable(this,
                        R.array.Audio470099_track_types, R.array.Audio470099_track_files);

                playlistExpandable = needsExpansion;
                needRefreshAction = needsExpansion;
            }

            // Shows the refresh indicator while an expansion runs.
            if (Audio470099_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation at creation, kept in displayRotation.
        if (display != null) {
            // Remember the initial display rotation
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for colors from the toolbar theme; onToolbarSwatchReady may
        // apply others later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO shows first, and showTrackInfo replaces it with
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept so fillTrackInfoViews and onSaveInstanceState can reach it.
                // Closing the dialog by OK or cancel clears showingTrackInfo, so onPrepareDialog
                // and onSaveInstanceState treat it as closed.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops a running fetch and forgets the pending
                // item, so the info dialog does not appear for it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The refresh item stays only when needRefreshAction is set, and a deferred request to
        // show progress is replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and its pending item dropped, and the service reference is
        // released before super runs.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            // Scrolls to the service's current row only when it plays this playlist; otherwise a
            // toast says there is no current track.
            case R.id.goto_current_track:
                if (audioService != null && audioService.hasCurrentTrack() && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying;
                Intent shareIntent = null;

                nowPlaying = "";

                // With a current track in the service, the text is its now-playing text, unless
                // empty or the placeholder, plus the URI when the item is shareable. Example: text
                // "Song" and shareable URI u give listening_to("Song"), a space, then u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // Without a current track in the service, the playlist's current row is
                    // described instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }

                // Falls back to the app name so the share sheet always gets some text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                Intent stopIntent;

                if (audioService != null) {
                    stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // These two leave handled false, so the choice also goes on to the base class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; otherwise the base class sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the views of DIALOG_TRACK_INFO from the trackInfo fields.
     */
    private void fillTrackInfoViews() {
                // Each section below follows one rule: heading, divider and text show only for
                // non-empty text and are set to GONE otherwise, so empty sections take no space.
                // trackInfoView must exist, which both callers check.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);


                        // Posted so the saved scroll offset is applied after the new text is laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * The lookup is over: its task and pending item are cleared.
     */
    static void resetTrackInfo(Audio470099 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfoText(Audio470099 activity) {
        // Does nothing until the dialog view exists.
        if (activity.trackInfoView != null) {
            activity.fillTrackInfoViews();
        }
    }

    /**
     * A fresh info dialog starts scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio470099 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * DIALOG_TRACK_INFO fills the dialog from the trackInfo fields. DIALOG_GETTING_TRACK_INFO starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the dialog is meant to show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                fillTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // If there's a pending item, get the info associated with it
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live streams fetch listener figures only when isNotLastBadUrl accepts the URI.
                // Otherwise the info shows at once with empty stats.
                if (item.type.isLive()) {
                    if (isNotLastBadUrl(item.uri)) {
                        pendingItem = item;

                        // The callback gets this activity and the item; metadataTask is kept so
                        // cancelling the progress dialog can stop the task.
                        final MetadataFetchTask task = new MetadataFetchTask(new Audio470099_StatsCallback(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;

                    final MetadataTask task;
                    final TrackInfoListener callback = new Audio470099_TagsListener(this, item);

                    // Assets are opened inside the playlist folder: with folder "tracks" and URI
                    // "a.mp3" the path is "tracks/a.mp3". A null or empty folder uses the URI as
                    // it is.
                    if (item.isAsset()) {
                        task = new AssetMetadataTask(callback);
                        Audio470099.this.metadataTask = task;
                        try {
                            AssetFileDescriptor afd;
                            String assetPath = null;

                            assetPath = item.uri;
                            String baseFolder = playlist.folder;
                            if (baseFolder != null && !"".equals(baseFolder)) {
                                assetPath = baseFolder + "/" + assetPath;
                            }

                            afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Null out metadata task
                            Audio470099.this.metadataTask = null;

                            // Null out pending item reference
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets go to HttpMetadataTask with their URI.
                        task = new HttpMetadataTask(callback);
                        Audio470099.this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, such as after a recreation without a fetch, the progress
                // dialog is removed on the next pass of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked entries follow the stored preferences each time the menu is prepared.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                int itemToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem toCheck = shuffleSubMenu.findItem(itemToCheck);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int itemToCheck = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        itemToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem toCheck = repeatSubMenu.findItem(itemToCheck);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the what value passed by setSoundWithPermission. The pending pair is cleared
     * on every path, including denial and codes handed to super, so a stale track index is never
     * reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. Status EXPANDED starts a new expansion, SAVED
        // loads the file with the one-day limit, and any other status leaves the playlist as it
        // is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus;

            playlistStatus = Audio470099_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = Audio470099_PlaylistManager.DEFAULT_PLAYLIST_TIMEOUT_MILLISECS;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate then loads the playlist
        // without delay, and preparing the progress dialog restarts the fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once; the service is created if needed and bound with the START action and
        // player type 0.
        if (!serviceBound && !serviceBinding) {
            Intent intent;

            serviceBinding = true;

            intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // all three.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.STATE_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this draws the idle state; onServiceConnected redraws once
        // it arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Audio470099_PlaylistManager.isSavingOrExpanding(this)) {
                // Save playlists when the activity stops
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared view references are looked up again after the next start, and the progress
        // ticker stops at its next run because seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int bodyTextColor) {
        // -1 means no toolbar color, so the panel keeps its background. The body text color goes
        // to applyThemeColors, where -1 likewise leaves the colors to the theme.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action;
            boolean updateViewHolder;

            action = intent.getAction();
            updateViewHolder = false;

            // Broadcasts arriving while the service holds another playlist are ignored, so this
            // screen's controls follow only its own playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.STATE");
                intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, since valueOf throws for
                // anything else.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped: bar and time reset, play button shown, blinking ends, and a
                        // real title is blanked while the placeholder stays.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Do nothing
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Paused: the play button shows and the time label starts blinking.
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // Playing: a full refresh, which also restarts the progress ticker.
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        stopBlinking();
                        break;

                    case Preparing:
                        // Preparing: the new title shows at once, the pause button is shown during
                        // loading, and the position resets to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Only state changes redraw the rows.
                updateViewHolder = true;
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0; nothing changes before the seek bar has
                    // been looked up.
                    int position = intent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the placeholder. While the service is stopped, a real
                // title is replaced by an empty string, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Do nothing
                    } else {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next text arrives.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            if (updateViewHolder) {
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!"com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both install the manager's current playlist with the stored
            // modes, sync the service to it, and rebuild the list and icons. LOADED then saves it
            // again and redraws the controls; EXPANDED hides the refresh indicator.
            if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean replacePlaylist = false;

                // Decided before playlist changes, so it compares the service with the old
                // playlist: a service with no playlist, or with the old one, is given the new one
                // below.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replacePlaylist = true;
                }

                // Always pick current user preference and ignore the existing playlist.
                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();

                // The result comes from the manager's static slot, not from the broadcast itself.
                currentPlaylist = Audio470099_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    // Save the current playlist
                    savePlaylistFile();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // Paused on this playlist: blinking resumes, as in onServiceConnected.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file could be loaded, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean replacePlaylist = false;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replacePlaylist = true;
                }

                // Always pick current user preference and ignore the existing playlist.
                repeatMode = getRepeatModePref();
                shuffleMode = getShuffleModePref();

                currentPlaylist = Audio470099_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleModePref());
                    updateRepeatIcon(getRepeatModePref());

                    if (replacePlaylist) {
                        // Attach the activity playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The indicator hides even when no playlist came back.
                hideRefreshAction();
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the indicator; a STATUS value that is not a
                // PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            // Nothing
                            break;

                        case ERROR_LOADING:
                            // Nothing
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }

    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Audio470099 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles the cache service's records with the playlist off the UI thread and
            // returns whether any record changed.
            boolean isChanged = false;

            // Without a playlist or a cache service there is nothing to do, and false is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(isChanged);
            }

            // With caching disallowed, hasCache is always false below, so persistent records lose
            // their flag and downloaded ones go back to NONE.
            boolean isCacheAllowed = CacheSettings.isCacheAllowed();
            boolean isQueueEnabled = CacheSettings.isQueueEnabled();

            if (activity.audioService != null) {
                boolean isActiveTrack = false;
                AudioItem currentItem = null;

                // Only when the service holds this playlist can an item be active; otherwise
                // currentItem is AudioItem.empty() for the comparisons.
                if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                    isActiveTrack = true;
                    currentItem = activity.audioService.getCurrentItem();
                }

                if (!isActiveTrack) {
                    currentItem = AudioItem.empty();
                }

                final int count = activity.playlist.size();
                // The loop stops early once the task is cancelled.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    final CacheItem cacheItem;
                    boolean isActiveItem;

                    final CacheItem.CacheState itemCacheState;
                    final AudioItem item;
                    final String uri;

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    isActiveItem = item.isSameTrack(currentItem);

                    if (activity.audioCacheService.isCached(uri)) {
                        cacheItem = activity.audioCacheService.getItem(uri);

                        // A persistent record whose file is gone, or with caching off, loses the
                        // persistent flag.
                        if (cacheItem.persistent) {
                            boolean hasCache = (isCacheAllowed && activity.audioCacheService != null &&
                                    cacheItem.uri != null && cacheItem.uri.length() > 0 &&
                                    new File(activity.audioCacheService.getPath(cacheItem.uri)).exists());

                            // The cached file is gone; clear the persistent flag
                            if (!hasCache) {
                                activity.audioCacheService.setPersistent(uri, false);
                                isChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasCache = (isCacheAllowed && activity.audioCacheService != null &&
                                    cacheItem.uri != null && cacheItem.uri.length() > 0 &&
                                    new File(activity.audioCacheService.getPath(cacheItem.uri)).exists());

                            // Mark this item to keep around.
                            if (hasCache) {
                                activity.audioCacheService.setPersistent(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            isChanged = true;
                        }

                        itemCacheState = cacheItem.state;
                        if (isQueueEnabled && itemCacheState == CacheItem.CacheState.QUEUED) {
                            // Initiate a download request
                            if (item.isRemote() && !item.type.isLive()) {
                                // With the queue on, queued remote non-live items start
                                // downloading here.
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (itemCacheState == CacheItem.CacheState.PLAYING ||
                                itemCacheState == CacheItem.CacheState.STREAMING) {
                            // Only the active track can be playing or streaming

                            if (!isActiveTrack || !isActiveItem) {
                                // A PLAYING or STREAMING record on any row other than the active
                                // one is set to STOPPED.
                                activity.audioCacheService.setState(uri,
                                        CacheItem.CacheState.STOPPED);
                                isChanged = true;
                            }
                        }
                    }

                    // Show that we are playing this track
                    if (isActiveTrack && isActiveItem) {
                        // The active row's record mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. In any other state the row is skipped.
                        CacheItem.CacheState state;

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setState(uri,
                                state);
                        isChanged = true;
                    }
                }
            } else {
                // Without a service only the file checks run, and playing states are left as they
                // are.
                final int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); ++i) {
                    final CacheItem cacheItem;
                    final AudioItem item;
                    final String uri;

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;

                    // Process the cached item
                    if (activity.audioCacheService.isCached(uri)) {
                        cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.persistent) {
                            boolean hasCache = (isCacheAllowed && activity.audioCacheService != null &&
                                    cacheItem.uri != null && cacheItem.uri.length() > 0 &&
                                    new File(activity.audioCacheService.getPath(cacheItem.uri)).exists());

                            // The cached file is gone; clear the persistent flag
                            if (!hasCache) {
                                activity.audioCacheService.setPersistent(uri, false);
                                isChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean hasCache = (isCacheAllowed && activity.audioCacheService != null &&
                                    cacheItem.uri != null && cacheItem.uri.length() > 0 &&
                                    new File(activity.audioCacheService.getPath(cacheItem.uri)).exists());

                            // Mark this item to keep around.
                            if (hasCache) {
                                activity.audioCacheService.setPersistent(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }

                            isChanged = true;
                        }
                    }
                }
            }

            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;

            // The list redraws only for a run that finished uncancelled and changed something.
            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
