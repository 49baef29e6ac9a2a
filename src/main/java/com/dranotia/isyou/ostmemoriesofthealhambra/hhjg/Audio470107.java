/*
 * Shows one audio playlist as a list with a transport bar and drives playback through a bound
 * AudioService, while a playlist manager service loads, expands and saves the list. onCreate
 * builds the playlist from resource arrays or asks the manager for it. onStart binds the service
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so service and broadcast work happens between those two calls. When the activity and the service
 * hold the same list, the activity adopts the service's instance so they share index and state.
 * Shuffle and repeat modes live in shared preferences and are pushed to both playlists.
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
 * Acts as its own click listener for the transport buttons, and as the adapter's track-tap and
 * track-menu listener, so every user action on the list or controls arrives at a method of this
 * class.
 */
public class Audio470107 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean analyticsEnabled = true;
	/**
	 * Shared by all instances; only isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers below.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, and onStop unregisters it and sets it back to null, so a second onStart cannot
	 * register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A negative position, such as the list's "no position" value of -1, is ignored; any other
	 * position is played directly through playTrack.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {

		// No playlist or an out-of-range position leaves the menu empty, with no header.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		// The info entry is offered only when the playlist returns an item; otherwise a generic
		// header is used and the other entries still follow.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_GROUP_INFORMATION,
					position,
					0,
					R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs telephony, so a device without a phone radio never sees
		// it.
		if (canSetRingtone()) {
			menu.add(CONTEXT_GROUP_SET_RINGTONE,
					position,
					0,
					R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification()) {
			menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND,
					position,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm()) {
			menu.add(CONTEXT_GROUP_SET_ALARM_SOUND,
					position,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (canShareTracks()) {
			menu.add(CONTEXT_GROUP_SHARE,
					position,
					0,
					R.string.audio_context_menu_share);
		}
	}
	/**
	 * Each can* flag below switches one context action on or off; the menu builder checks the
	 * method, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean canSetRingtone = true;
	/**
	 * Requires both the flag and hasTelephony, which reports true when no TelephonyManager is
	 * available.
	 */
	private boolean canSetRingtone() {
		if (!canSetRingtone)
			return false;
		return hasTelephony();
	}
	private boolean canSetNotification = true;
	private boolean canSetNotification() {
		return canSetNotification;
	}
	private boolean canSetAlarm = true;
	private boolean canSetAlarm() {
		return canSetAlarm;
	}
	private boolean canShareTracks = true;
	private boolean canShareTracks() {
		return canShareTracks;
	}
	/**
	 * Read by onCreateOptionsMenu: true pins the share item to the toolbar with an icon, false
	 * removes it.
	 */
	private boolean showShareAction = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback text uses
	 * it for the app name.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * pendingType holds a REQUEST_WRITE_STORAGE_* value and pendingPosition the track index while
	 * permission prompts are open; -1 in either means nothing is pending, and every completion
	 * path resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * replaced or blanked.
	 */
	private String statusText;
	/**
	 * Group ids and TRACK_CONTEXT_* ids share one switch in onContextItemSelected, so their values
	 * must stay distinct: groups use 1 to 4 and 6, track actions 11 to 19.
	 */
	private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_INFORMATION = 6;
	private static final int TRACK_CONTEXT_PLAY = 11;
	private static final int TRACK_CONTEXT_DOWNLOAD = 12;
	private static final int TRACK_CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int TRACK_CONTEXT_PLAY_NOW = 14;
	private static final int TRACK_CONTEXT_PLAY_SECTION = 15;
	private static final int TRACK_CONTEXT_PAUSE = 16;
	private static final int TRACK_CONTEXT_STOP = 17;
	private static final int TRACK_CONTEXT_REPLAY = 18;
	private static final int TRACK_CONTEXT_DELETE_DOWNLOAD = 19;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Defaults used until applyColors first runs; accentColor tints active controls and
	 * secondaryColor tints inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Reads both modes through the preference-backed getters, so the indicators reflect what was
	 * last saved rather than the playlist object.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * serviceBound becomes true on connection; serviceBindPending becomes true as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still in
	 * progress. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * The activity's list. onServiceConnected can swap it for the service's own instance when both
	 * are the same playlist, and the manager receiver replaces it when a loaded or expanded list
	 * arrives.
	 */
	private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * SHUFFLE keeps whatever drawable is shown and tints it with the accent color; SEQUENTIAL and
	 * any other value restore the shuffle icon in the secondary color. Nothing happens when the
	 * indicator view is absent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		}
	}
	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, persists the mode and optionally toasts. Turning shuffle on reshuffles the local
	 * list, and reshuffles the service list only when it does not match the local one, or when
	 * there is no local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						if (!servicePlaylist.matches(playlist))
                            servicePlaylist.shuffle();
					}
					else
                        servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under the enum name so getShuffleMode can turn it back with valueOf;
				// commit writes synchronously, so a read right after sees the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
	}
	/**
	 * OFF shows the plain repeat icon in the secondary color, ALL_TRACKS the same icon in the
	 * accent color, and ONE_TRACK the repeat-one icon in the accent color; any other value falls
	 * back to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton == null) {
			return;
		}
		switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
		}
	}
	/**
	 * Same pattern as setShuffleMode without reshuffling: the service, the local playlist, the
	 * indicator and the REPEAT_MODE preference all receive the mode, and a non-empty toastText is
	 * shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	/**
	 * True only when the service is bound and is playing this activity's list. Most UI updates and
	 * the service broadcasts are gated on it, so playback started from another screen does not
	 * drive this screen's controls.
	 */
	private boolean isPlaylistActive() {
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(servicePlaylist);
	}

	/**
	 * Captured once in onCreate from the default display; -1 means it could not be read.
	 */
	private int displayRotation = -1;

	/**
	 * Request code for the write-settings screen; onActivityResult resumes the pending action when
	 * it sees this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Each value is both an action type for setTrackAs and the request code passed to
	 * requestPermissions, so onRequestPermissionsResult switches on the same three values to
	 * finish the action.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	/**
	 * Dialog ids for showDialog; DIALOG_TRACK_INFO shows fetched details and
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while they are fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * progressUpdater reposts itself at this interval while the service reports playing.
	 */
	private static final int UPDATE_PROGRESS_DELAY_MILLISECS = 1000;
	/**
	 * Shared cache file that the cache service merges and deletes on connection before switching
	 * to this activity's own file.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio470107_playlist.json";
	private static final String RELATIVE_URL = "Audio470107/playlist_898987_702461_470107";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; passed as the maximum playlist age when
     * loading a saved playlist.
     */
    private static final int ONE_DAY_MILLISECS = 86400000;
	private static final int PLAYLIST_DURATION_MILLISECS = ONE_DAY_MILLISECS;
	private static String getPlaylistRelativeUrl() { return RELATIVE_URL; }
	private static String getPlaylistFilename() { return PLAYLIST_FILENAME; }
	private static int getPlaylistDurationMillisecs() { return PLAYLIST_DURATION_MILLISECS; }
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" start extra (-1 when absent) and autoPlayFirst
	 * requests track 0; both are consumed once, either in setupAdapter or when the service
	 * connects.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * True when the resource track arrays describe a list the manager can expand; it gates loading
	 * at creation and saving or reloading on stop and restart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set when the platform asks to retain state across a configuration change and cleared in
	 * onPause.
	 */
	private boolean retaining;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the refresh item is kept in the options menu;
	 * progressPending records a progress request made before that menu item existed.
	 */
	private boolean needRefreshAction;
	private boolean progressPending;
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu starts it once the item is created.
	 */
	private void startRefreshProgress() {
		boolean shouldSetPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			shouldSetPending = false;
		}
		progressPending = shouldSetPending;
	}
	/**
	 * Clears the pending flag even when the item is null, so a later menu creation does not start
	 * a stale progress indicator.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	/**
	 * Only a reported phone type of NONE counts as no telephony; a missing TelephonyManager is
	 * treated as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
			return true;
		return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * textColor -1 means derive the accent from the toolbar theme's text color; any other value
	 * becomes the accent directly. When -1 is passed and the theme has no toolbar style,
	 * accentColor keeps its previous value. The secondary color starts equal to the accent and is
	 * replaced by ThemeUtils' secondary shade when a toolbar style exists.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyleResId != 0) {
				textColor = ThemeUtils.toAccentColor(ThemeUtils.getStyleTextColor(this, toolbarStyleResId));
				accentColor = textColor;
			}
		}
		else {
			accentColor = textColor;
		}
		secondaryColor = accentColor;
		int toolbarStyleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyleResId != 0) {
			secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.getStyleTextColor(this, toolbarStyleResId), accentColor);
		}
		ImageView controlButton = (ImageView)findViewById(R.id.play);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		controlButton = (ImageView)findViewById(R.id.pause);
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The previous-button lookup comes before the title and time tinting, but it is tinted
		// further down through the same controlButton variable.
		controlButton = (ImageView)findViewById(R.id.prev);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(accentColor);
		}
		if (controlButton != null) {
			controlButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView imageControlButton = (ImageView)findViewById(R.id.next);
		if (imageControlButton != null) {
			imageControlButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView)findViewById(R.id.time_total);
		if (labelView != null) {
			labelView.setTextColor(accentColor);
		}
	}

	/**
	 * Preferences file for shuffle and repeat modes; the list scroll position and playback state
	 * use getPreferences instead, which is private to this activity.
	 */
	private static final String SETTINGS_GROUP = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioActivity";
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(SETTINGS_GROUP, MODE_PRIVATE);
	}
	/**
	 * The preference lookup supplies SEQUENTIAL when the key is missing, so the playlist and
	 * service fallbacks run only when no preferences object is returned. A stored string that is
	 * not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else {
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Mirrors getShuffleMode for repeat mode, defaulting to OFF, with the same valueOf behavior
	 * for unknown stored names.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else {
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Saves the first fully visible row so setupAdapter can scroll back to it; when no row is
	 * fully visible, row 0 is stored. The playback state and current index are saved alongside
	 * when a playlist exists.
	 */
	private void savePosition() {

		if (layoutManager == null) {
			return;
		}
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION)
			pos = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", pos);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}
	/**
	 * Hands the manager an empty playlist shell carrying the path, current modes and owner class
	 * through the static setLoadedPlaylist, then starts the EXPAND action with the resource ids of
	 * the four track arrays. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR
	 * broadcasts for it, and stopRefreshProgress is called from there.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470107_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = getPlaylistRelativeUrl();
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio470107_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470107_track_files);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470107_track_titles);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470107_track_descriptions);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470107_track_types);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", getPlaylistFilename());
		// Asks the manager to save the expanded list too, which is why the PLAYLIST_EXPANDED
		// handler does not call saveActivePlaylistToDisk.
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}
	/**
	 * Requests a load of the saved playlist file no older than maxAgeMillisecs; PLAYLIST_LOADED
	 * installs it, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {

		Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.action.LOAD", null, this, Audio470107_PlaylistManager.class);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", getPlaylistFilename());
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. Auto-play runs only when both playlist and service exist, and only when the
	 * service is stopped or paused on a different list; because && binds tighter than ||, a
	 * service paused on this same list stays paused.
	 */
	private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470107));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
			    layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null)
			return;
		if (audioService == null)
			return;

		if (autoPlayTrack >= 0) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrack(autoPlayTrack);
			}
			// Both requests are cleared whether or not a track started, so a later call never
			// replays them.
			autoPlayTrack = -1;
			autoPlayFirst = false;
		}
		else if (autoPlayFirst) {
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
	}
	/**
	 * The playlist travels through the manager's static setter rather than the intent, so it must
	 * be set before startService.
	 */
	private void saveActivePlaylistToDisk() {

		Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.action.SAVE", null, this, Audio470107_PlaylistManager.class);
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.FILENAME", getPlaylistFilename());
		Audio470107_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Connection for AudioService: on connect it stores the service, refreshes the controls and
	 * reconciles the two playlists; on disconnect it clears only serviceBound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service on this list makes the time label blink, matching what the Paused
			// broadcast does.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this list without auto-resume; when the service already
				// holds the same playlist, the activity adopts the service's instance so current
				// index and playback state are one object, and the adapter is pointed at it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Auto-play requested before the service existed is handled here; setupAdapter
				// handles it when the service was already bound.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			refreshIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService: on connect it merges the shared cache file, deletes it and
	 * switches the service to this activity's own file; on disconnect it clears the bound flag and
	 * the binding.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
			audioCacheService.changeCurrentFile("Audio470107_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Re-reads the seek bar and syncs the controls with the service. When the service is missing
	 * or not playing this list, everything resets to an idle state with the no_track title and the
	 * list redraws. Otherwise the maximum, position, times and title come from the service, and
	 * the updater starts when playing.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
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
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when no view is cached yet or the current text is empty
			// or no_track, so a more recent broadcast title is not overwritten; playTrack clears
			// trackTitleView to force this replacement.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int seekPos = audioService.getPosition();
			// -1 from the service means no position yet, shown as 0:00; for example a position of
			// 65000 ms is shown through TimeFormatter instead.
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.format(seekPos));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int trackTotal = audioService.getDuration();
			if (trackTotal != -1) {
				setTotalTime(TimeFormatter.format(trackTotal));
			}
			else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_DELAY_MILLISECS);
		}
		else
			seekBar.setProgress(0);
		// Installed on each refresh; only changes made by the user seek, and the service is asked
		// to seek only when it is playing this list, while the time label follows the thumb either
		// way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
										  int progress,
										  boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlaylistActive())
						audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}
	/**
	 * Playing counts only when the service is on this list. With the views present, play is
	 * visible and pause hidden when not playing, and the reverse when playing; both views are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlaylistActive())
			isPlaying = true;
		else
			isPlaying = false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Moves the local cursor, then requires an adapter item at pos before touching the service.
	 * The service gets this list, no resume offset and no auto-resume, and is started with the
	 * play action and TRACK_INDEX. When not yet bound, the same intent is bound so
	 * onServiceConnected refreshes the UI; otherwise the UI refreshes at once.
	 */
	private void playTrack(int pos) {

		if (playlist != null)
			playlist.setCurrentIndex(pos);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(pos);
		if (item == null)
			return;
		if (audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", pos);
		startService(intent);
		// Clearing the cached title view makes refreshPlaybackUi show the service's now-playing
		// text for the new track.
		trackTitleView = null;
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}
	/**
	 * blinkOn starts false, so the first tick hides the time label and each later tick flips its
	 * visibility.
	 */
	private boolean blinkOn = false;
	// Toggles the current time label while playback is paused.
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created with the activity's thread, so work posted here from task callbacks runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself through
	 * the seek bar while playing, so updates stop once playback stops or the service goes away.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int currentPos = audioService.getPosition();
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				setCurrentTime(TimeFormatter.format(currentPos));
			}
			else {
				seekBar.setProgress(currentPos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, UPDATE_PROGRESS_DELAY_MILLISECS);
		}
	};
	private void startBlinking() {
		if (timeBlinker != null)
			timeBlinker.start();
	}
	/**
	 * Leaves the time label visible after stopping; when the view has never been looked up, the
	 * blinker is not stopped.
	 */
	private void stopBlinking() {

		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	/**
	 * statusText is updated even when the title view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * "Audio".toLowerCase() gives "audio", and appending "_event" yields "audio_event".
	 */
	private static String getEventName() {
		String activityType = "Audio";
		activityType = activityType.toLowerCase();
		String eventName = activityType + "_event";
		return eventName;
	}
	/**
	 * One Toast is created and reused, so a new message replaces the text of the previous toast
	 * instead of queueing another.
	 */
	private Toast getToast() {
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		return toast;
	}
	private void showToast(String message) {
		if (message == null || message.length() <= 0)
			return;
		Toast toast = getToast();
		if (toast == null)
			return;
		toast.setText(message);
		toast.show();
	}
	/**
	 * Keys for onSaveInstanceState and onCreate; each saved field below is restored under the same
	 * key.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_URL = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * True while the track info dialog is meant to be shown; saved so the dialog can be restored
	 * after recreation, and cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Text fields shown by fillTrackInfoViews; applyTrackInfo fills them, and they are saved and
	 * restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The item whose details are being fetched; it survives recreation as a parcelable, and
	 * non-null tells onCreate a lookup was in progress.
	 */
	AudioItem gettingTrackInfo;
	MetadataTask metadataTask;
	/**
	 * volatile makes a write on one thread visible to reads on another; the value is saved and
	 * restored across recreation.
	 */
	volatile String lastBadUrl;
	/**
	 * Null is never new. Any other value is new unless it equals lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		if (url == null)
			return false;
		// With lastBadUrl null, every non-null url counts as new.
		if (!url.equals(lastBadUrl))
			return true;
		return false;
	}
	/**
	 * uri is the cache key; the service maps it to a path and the file's existence is
	 * checked directly.
	 */
	private boolean isCacheFilePresent(String uri) {
		if (audioCacheService == null)
			return false;
		if (uri == null || uri.length() <= 0)
			return false;
		// A missing service or an empty uri returns false before any disk access.
		String filePath = audioCacheService.getPath(uri);
		File file = new File(filePath);
		return file.exists();
	}
	/**
	 * Fills the trackInfo fields for the dialog. Listener statistics count only when a non-empty
	 * stats object other than the shared empty instance is passed (compared by identity); then a
	 * non-empty song title is appended after a blank line, for example "Radio" and "Tune" give
	 * "Radio", two line separators, then "Tune". Artist, album and year are always emptied, so
	 * those sections stay hidden.
	 */
	private void applyTrackInfo(AudioItem item, ListenerStats stats) {
		boolean fullStats = false;
		if (stats != null) {
			if (stats != ListenerStats.empty())
				fullStats = true;
		}
		if (fullStats) {
			String lineSeparator = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Any non-zero online value is shown as online.
			int resId = stats.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline;
			String status = getString(resId);
			String listeners =
					getString(R.string.metadata_current_listeners,
							stats.currentListeners,
							stats.uniqueListeners);
			String peakListeners =
					getString(R.string.metadata_peak_listeners,
							stats.peakListeners);
			String maxListeners =
					getString(R.string.metadata_max_listeners,
							stats.maxListeners);
			String bitRate =
					getString(R.string.metadata_bitrate,
							stats.bitrate);
			// Five lines, one per value: status, current and unique listeners, peak, maximum, then
			// bitrate.
			StringBuilder sb = new StringBuilder();
			sb.append(status);
			sb.append(lineSeparator);
			sb.append(listeners);
			sb.append(lineSeparator);
			sb.append(peakListeners);
			sb.append(lineSeparator);
			sb.append(maxListeners);
			sb.append(lineSeparator);
			sb.append(bitRate);
			trackInfoShoutcast = sb.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * Clears the lookup state at once, then posts the dialog change to the UI thread: the progress
	 * dialog is removed, the fields are filled, the scroll resets to the top and the info dialog
	 * is shown.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {

		metadataTask = null;
		gettingTrackInfo = null;
		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				applyTrackInfo(item, stats);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewUrl(item.uri);
			}
		});
	}
	/**
	 * Reconciles a freshly loaded list with what the service is playing. When the service's list
	 * does not match ours but is the same playlist, the current index is taken from the service
	 * when its item there equals the playing item, otherwise found in the new list by item and
	 * then by uri. The service's state is copied over and the new list handed to it; a service
	 * playing an unrelated playlist is left alone.
	 */
	private void mergePlaylist(Playlist playlist) {
		if (audioService == null)
			return;
		if (playlist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			if (!servicePlaylist.matches(this.playlist)) {
				if (!servicePlaylist.isSamePlaylist(playlist))
					return;
				int currentIndex = servicePlaylist.getCurrentIndex();
				// Example: the service index is 3 but its playing item is Y; if Y sits at 5 in the
				// loaded list, index 5 becomes current. An index of -1 is applied only when valid,
				// so nothing changes then.
				if (currentIndex == -1 || !AudioItem.equalItems(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						currentIndex = playlist.indexOf(audioItem);
						if (currentIndex == -1)
							currentIndex = playlist.indexOfUri(audioItem.uri);
					}
					else
						currentIndex = -1;
				}
				if (playlist.isValidIndex(currentIndex))
					playlist.setCurrentIndex(currentIndex);
			}
			playlist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
	}
	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * telephony when a ringtone is requested. Each failed check shows a long toast naming the
	 * problem; passing all starts SetRingtoneService with the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {

		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Records the pending action, then asks the user to open the system write-settings screen. OK
	 * opens it for this package with a result routed to onActivityResult; cancel, any other button
	 * and dismissal clear the pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {

		pendingType = type;
		pendingPosition = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the write-settings screen for this package; the result comes back
						// under REQUEST_WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dranotia.isyou.ostmemoriesofthealhambra.hhjg"));
						Audio470107.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}
	/**
	 * The same listener serves both buttons, so it must switch on the button value it receives.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}
	/**
	 * Before Android 6.0 there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	/**
	 * Records the pending action first so permission callbacks know which track to use. Without
	 * storage permission it either shows a rationale dialog or requests directly, both with the
	 * type as request code, and returns; onRequestPermissionsResult then finishes the job. With
	 * permission it maps the type to a RingtoneManager type and calls setRingtone, and any other
	 * type does nothing before the pending values are cleared.
	 */
	private void setTrackAs(int type, int itemIndex) {
		pendingType = type;
		pendingPosition = itemIndex;
		boolean canWritePermission = true;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			canWritePermission = false;
		}
		if (!canWritePermission) {
			boolean showRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is used as the request code, as in the direct request
								// below; it still holds the type set at the top of this method.
								ActivityCompat.requestPermissions(Audio470107.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		}
		switch (type) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_ALARM:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}
    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)" inside the
     * listening_to text. With no artist, "Song (B, 1999)"; with only a year, "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (year != null && year.length() > 0)
                    hasYear = true;
                // Only present fields are joined with ", ", so a missing artist or album leaves no
                // stray separators.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", ";
                                text += year;
                            }
                        }
                        else if (hasYear)
                            text += year;
                    }
                    text += ")";
                }
                // A shareable item gets its uri appended after a space, for example "Song (A) "
                // followed by the uri.
                if (item.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else {
                // With no title the uri alone is used, and with neither the placeholder receives
                // an empty string.
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }
	/**
	 * The managed dialog is built once per id and reused until removeDialog. The info dialog's OK
	 * and cancel clear showingTrackInfo so it is not restored after recreation; cancelling the
	 * progress dialog cancels the running metadata task and removes the dialog so the next request
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
								setCancelable(true).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										Audio470107.this.showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Audio470107.this.showingTrackInfo = false;
									}
								}).
								create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio470107.this.metadataTask != null) {
							Audio470107.this.metadataTask.cancel(true);
							Audio470107.this.metadataTask = null;
							Audio470107.this.gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	protected boolean isParentReachable() { return activityHelper.isParentReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Sets up views before any playlist work: the controls stub is inflated and the buttons wired,
	 * the RecyclerView gets its layout manager, saved state is restored, and only then is the
	 * playlist built or requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio470107_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
        // The layout is expected to contain the recycler, since it is used without a null check
        // here and in many handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending = false;
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// Restores the dialog and refresh state; a saved in-progress lookup item also counts as
		// track info pending, which later makes the playlist load use a maximum age of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);

            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent startupIntent = getIntent();
		if (startupIntent != null) {
			autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
			startupIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is already loading or expanding, no new request is made; on first
		// creation the refresh flags are computed here, and a running expansion restarts the
		// progress indicator.
		if (Audio470107_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio470107_track_types,
						R.array.Audio470107_track_files);
				playlistIsExpandable = needRefreshAction;
			}
			if (Audio470107_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		else {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio470107_track_types,
					R.array.Audio470107_track_files);
			// An expandable list is loaded from its saved file, with a one-day maximum age unless
			// track info is showing or pending; otherwise the playlist is built synchronously from
			// the four resource arrays and the adapter set up at once.
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (!showingTrackInfo && !trackInfoPending)
					maxAge = getPlaylistDurationMillisecs();
				else
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = getPlaylistRelativeUrl();
				builder = builder.addTracks(
						this,
						R.array.Audio470107_track_files,
						R.array.Audio470107_track_titles,
						R.array.Audio470107_track_descriptions,
						R.array.Audio470107_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 derives the colors from the toolbar theme; onToolbarSwatchReady may later apply a
		// palette color instead.
		applyColors(-1);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * The menu item id carries the track index and the group id the action; an id of -1 goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);
		int itemGroupId = item.getGroupId();
		switch (itemGroupId) {
			// The three set-as actions share a path: when the flag allows, setTrackAs runs if
			// write-settings access already exists, otherwise the settings permission is requested
			// first and onActivityResult resumes.
			case CONTEXT_GROUP_SET_RINGTONE: {
				if (canSetRingtone) {
					if (canWriteSettings())
						setTrackAs(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemIndex);
				}
				return true;
			}
			case CONTEXT_GROUP_SET_NOTIFICATION_SOUND: {
				if (canSetNotification) {
					if (canWriteSettings())
						setTrackAs(REQUEST_WRITE_STORAGE_NOTIFICATION, itemIndex);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, itemIndex);
				}
				return true;
			}
			case CONTEXT_GROUP_SET_ALARM_SOUND: {
				if (canSetAlarm) {
					if (canWriteSettings())
						setTrackAs(REQUEST_WRITE_STORAGE_ALARM, itemIndex);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, itemIndex);
				}
				return true;
			}
			// Shares the built now-playing text for the chosen track, falling back to the app name
			// when it is empty; a missing item or playlist shows an error toast instead.
			case CONTEXT_GROUP_SHARE: {
				if (canShareTracks) {
					Intent shareIntent = null;
					AudioItem selectedItem;
					if (playlist != null) {
						selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							String text = buildNowPlayingText(selectedItem);
							if (text.length() == 0)
								text =
										getString(R.string.listening_to,
												AppInfo.getAppName(this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			}
			// Downloads a remote non-live track and plays it afterwards: a play intent carrying
			// the index, playlist id, manager prefix, title and a pending reload intent is wrapped
			// in a PendingIntent for the cache service. Each PendingIntent gets its own
			// NotificationIds request code, since equal request codes and intents with flags 0
			// would return one shared PendingIntent.
			case TRACK_CONTEXT_PLAY: {
				if (playlist == null)
					return true;
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem == null)
					return true;
				// Live streams and items that are not remote cannot be downloaded, so they are ignored.
				if (!audioItem.isRemote() || audioItem.type.isLive())
					return true;
				int requestCode = NotificationIds.next();
				Playlist tempPlaylist = playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", itemIndex);
				playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
				if (tempPlaylist != null)
					playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_ID", tempPlaylist.id);
				playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_MANAGER_PREFIX", Audio470107_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TITLE", title);
				Intent loadIntent = Audio470107_PlaylistManager.buildLoadIntent(this, getPlaylistFilename());
				playIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service is called directly; otherwise a DOWNLOAD intent with the
				// same uri and autoplay intent is started.
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri, false, true, pendingIntent);
				}
				else {
					Intent cacheIntent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(cacheIntent);
				}
				break;
			}
			// Same download path without autoplay.
			case TRACK_CONTEXT_DOWNLOAD: {
				if (playlist == null)
					return true;
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem == null)
					return true;
				if (!audioItem.isRemote() || audioItem.type.isLive())
					return true;
				if (audioCacheService != null) {
					audioCacheService.downloadFile(audioItem.uri);
				}
				else {
					Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			// Cancelling needs a bound cache service; without one nothing happens.
			case TRACK_CONTEXT_CANCEL_DOWNLOAD: {
				if (playlist == null)
					return true;
				if (audioCacheService == null)
					return true;
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}
			case TRACK_CONTEXT_PLAY_NOW:
			case TRACK_CONTEXT_PLAY_SECTION: {
				playTrack(itemIndex);
				break;
			}
			// Pause and stop act only when the service plays this list and the chosen row is the
			// current track.
			case TRACK_CONTEXT_PAUSE: {
				if (audioService == null)
					return true;
				if (playlist == null)
					return true;
				if (!playlist.isSamePlaylist(audioService.getPlaylist()))
					return true;
				if (!playlist.isCurrentIndex(itemIndex))
					return true;
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			case TRACK_CONTEXT_STOP: {
				if (audioService == null)
					return true;
				if (playlist == null)
					return true;
				if (!playlist.isSamePlaylist(audioService.getPlaylist()))
					return true;
				if (!playlist.isCurrentIndex(itemIndex))
					return true;
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			// On the current track the service seeks to 0 and the cached progress resets; on
			// another track only the cached progress resets, which needs the cache service. The
			// list redraws when anything changed.
			case TRACK_CONTEXT_REPLAY: {
				if (audioService == null)
					return true;
				if (playlist == null)
					return true;
				boolean updateUi = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
					}
					updateUi = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						updateUi = true;
					}
				}
				if (updateUi) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case TRACK_CONTEXT_DELETE_DOWNLOAD: {
				if (playlist == null)
					return true;
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem == null)
					return true;
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(audioItem.uri);
				}
				else {
					Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
				return true;
			}
			// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
			// lookup.
			case CONTEXT_GROUP_INFORMATION: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Only the play, play-now and play-section cases break out of the switch to reach these
		// lines; every other case has already returned.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio470107_activity_title); }
	/**
	 * The refresh item is kept only when the playlist can be refreshed; a progress request made
	 * before the menu existed starts now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Items that leave processed false, including the two shuffle items, are also passed to the
	 * superclass, and false is returned only when the superclass does not handle them either.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the service's current index only when the service has a track from
				// this list; otherwise a toast says there is none.
				if (audioService != null && audioService.hasCurrentTrack() && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()))
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				else
					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll row first so setupAdapter can restore it after the expanded
				// list arrives.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// The service's now-playing text is used unless it is empty or no_track, with the
				// uri appended for shareable items; without a current service track, the local
				// current item is described instead.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else {
					if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex();
						if (currentIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							text = buildNowPlayingText(currentItem);
						}
					}
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				processed = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
		}
		if (!processed)
			if (!super.onOptionsItemSelected(item))
				return false;
		return true;
	}
	/**
	 * A primary color of -1 leaves the controls background untouched; secondColor goes to
	 * applyColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsWrapper = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsWrapper != null) {
				controlsWrapper.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(secondColor);
	}
	@Override
	public void onBackPressed() { super.onBackPressed(); }
	@Override
	protected void onUserLeaveHint() { }
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The dialog scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
		savedInstanceState.putString(LAST_BAD_URL, lastBadUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}
	/**
	 * Fills the views of DIALOG_TRACK_INFO from the trackInfo fields.
	 */
	private void fillTrackInfoViews() {
				View headingView;
				View lineView;
				TextView textView;
				TextView titleText;
				String title;
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text show only when its field is non-empty,
				// and all three are hidden otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description has been laid out;
						// scrolling earlier could be clamped to the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
	}
	/**
	 * The lookup is over: its task and pending item are cleared.
	 */
	static void resetTrackInfo(Audio470107 activity) {
		activity.metadataTask = null;
		activity.gettingTrackInfo = null;
	}
	/**
	 * Does nothing until the info dialog's view has been inflated.
	 */
	static void refreshTrackInfoText(Audio470107 activity) {
		if (activity.trackInfoView != null)
			activity.fillTrackInfoViews();
	}
	/**
	 * A fresh info dialog starts scrolled to the top.
	 */
	static void prepareTrackInfoDialog(Audio470107 activity) {
		activity.trackInfoScrollY = 0;
	}
	/**
	 * Runs each time a managed dialog is shown. The info dialog is refilled from the stored
	 * fields. For the progress dialog a lookup starts by item kind: live streams use a fetch task,
	 * assets open a file descriptor under the playlist folder, and other items use an HTTP task.
	 * With no item the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null)
				fillTrackInfoViews();
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// A live stream equal to lastBadUrl is not fetched again and shows with
					// empty stats.
					if (isNewUrl(audioItem.uri)) {
						gettingTrackInfo = audioItem;
                        MetadataFetchTask.ItemCallback callback = new TrackLookupCallback(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        metadataTask = fetchTask;
						fetchTask.execute(new String[] {audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, ListenerStats.empty());
					}
				}
				else {
					gettingTrackInfo = audioItem;
					TrackInfoListener callback = new TrackInfoLoadedListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try {
							String fileName = audioItem.uri;
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder uses the uri alone.
							String playlistFolder = playlist.folder;
							if (playlistFolder != null && !"".equals(playlistFolder))
								fileName = playlistFolder + "/" + fileName;
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler == null)
								return;
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
							);
						}
					}
					else {
						HttpMetadataTask httpTask = new HttpMetadataTask(callback);
						metadataTask = httpTask;
						httpTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else {
				if (handler == null)
					return;
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				);
			}
		}
	}
	/**
	 * Checks the submenu entries matching the saved modes; any shuffle mode other than SEQUENTIAL
	 * checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int resId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean on = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? false : true;
				if (on)
					resId = R.id.shuffle_mode_on;
				else
					resId = R.id.shuffle_mode_off;
				menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int resId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Saves the scroll row and playback state whenever the screen leaves the foreground.
		super.onPause();
		savePosition();
		retaining = false;
	}
	/**
	 * Binds with the START action, without starting the service, unless a binding exists or is
	 * pending; registers the three receivers; then refreshes the controls, which show the idle
	 * state until onServiceConnected refreshes them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.STATE_CHANGED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.POSITION_CHANGED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.TRACK_CHANGED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlaybackUi();
	}
	/**
	 * Re-syncs an expandable playlist from the manager's recorded status: an expanded status
	 * triggers another expansion, a saved one reloads the file with a one-day maximum age, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio470107_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(getPlaylistDurationMillisecs());
			}
		}
	}
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds when bound or pending, and unregisters the receivers. Cached title and
	 * seek bar views are dropped so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Audio470107_PlaylistManager.isSavingOrExpanding(this)) {
				saveActivePlaylistToDisk();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	/**
	 * The metadata task is cancelled before the activity is torn down so its callback finds no
	 * lookup in progress.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, the pending action resumes only when write access was granted
		// and both pending values are set; otherwise they are cleared.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1)
						setTrackAs(pendingType, pendingPosition);
				}
				else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    @Override
    public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
        // The request code is the action type set by setTrackAs, and the track comes from
        // pendingPosition; denial or an empty result does nothing. Pending values are cleared on
        // every path, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingPosition = -1;
    }
    /**
     * Play uses the local current index (0 only when there is no playlist) after handing this list
     * to the service. Previous and next go to the service when it plays this list; otherwise they
     * only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE", 0);
                startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
            }
        }
        else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (v.getId() == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v.getId() == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (v.getId() == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (v.getId() == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
	/**
	 * Reacts to playback broadcasts only while the service plays this list, so events from other
	 * playlists leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if (!isPlaylistActive())
				return;
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						broadcastIntent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.STATE");

				broadcastIntent.getIntExtra(
						"com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PLAYER_TYPE",
						0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				// Stopped resets progress and blanks the title unless it already shows no_track;
				// Playing refreshes from the service; Preparing shows the now-playing text with
				// the pause button and zero progress; Paused starts the blinking time label. The
				// list redraws after each state.
				switch (state) {
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress =
							broadcastIntent.getIntExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = broadcastIntent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, a real title is replaced with an
				// empty string so it matches the Stopped handling above.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.broadcast.ERROR".equals(action)) {
				String errorMessage = broadcastIntent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Receives the ringtone-set and error broadcasts but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Installs playlists delivered by the manager. For loads and expansions, whether the service
	 * should take the new list is decided before the old list is replaced, by comparing the
	 * service list with the old one; the new list gets the saved modes, is merged with the
	 * service, bound to the adapter and handed to the service when so decided. A failed load falls
	 * back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean resetTrack = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						resetTrack = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio470107_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					setupAdapter();
					refreshIndicators();
					// A loaded list is saved back at once; expanded lists are already saved by the
					// manager.
					saveActivePlaylistToDisk();
					// resetTrack is true only when audioService was non-null at the check above.
					if (resetTrack) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resetTrack = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
						resetTrack = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio470107_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					setupAdapter();
					refreshIndicators();
					if (resetTrack) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The indicator stops whether or not a playlist arrived.
				stopRefreshProgress();
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = broadcastIntent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// Only an expansion error needs UI work, stopping the refresh indicator; load
					// and save errors change nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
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
	// Reconciles the cache state of every playlist track with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and service fields the task reads from its background
		 * thread.
		 */
		Audio470107 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With the audio service: persistent entries lose persistence when caching is off or
			// the file is gone, downloaded non-persistent ones become persistent when the file
			// exists or are reset to NONE, queued ones start downloading when auto-download is on,
			// and playing or streaming entries that are not the current track become STOPPED.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheAllowed();
				boolean autoDownloadEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null) {
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is active, the empty item is the comparison target, so no
					// track of this list counts as current.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The cancel check runs per track, so cancelling in onStop stops the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameTrack(currentItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.persistent) {
									if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.uri))) {
										activity.audioCacheService.setPersistent(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.uri))
										activity.audioCacheService.setPersistent(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isRemote() && !trackItem.type.isLive())
										activity.audioCacheService.downloadFile(trackItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and a stopped service leaves the
							// entry as it is.
							if (active && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only persistence is reconciled: files present
					// with caching on are kept, missing ones lose persistence, and downloaded
					// entries become persistent or NONE.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.persistent) {
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.uri))
										continue;
									activity.audioCacheService.setPersistent(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.uri))
										activity.audioCacheService.setPersistent(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
