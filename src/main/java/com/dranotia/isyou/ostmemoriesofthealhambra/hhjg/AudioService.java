package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with a MediaPlayer: asset tracks from the playlist's assets folder, remote files
 * and live streams by URL. Screens bind to it (START) and send it the PLAY (with TRACK_INDEX), PAUSE,
 * STOP, NEXT and PREVIOUS actions; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY",
			ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
			ACTION_STOP = PREFIX + "audio.action.STOP",
			ACTION_NEXT = PREFIX + "audio.action.NEXT",
			ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
			EXTRA_STATE = PREFIX + "extra.STATE",
			EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT",
			EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION",
			EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED",
			BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED",
			BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED",
			BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The running service, for the playlist managers' calls. */
	private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/** Where (ms) a track paused by a short loss of audio focus resumes, when auto resume is on. */
	public int resumePosition;
	/** Set when a short loss of audio focus paused the track: it plays on when the focus returns. */
	private boolean autoResume;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;

	/**
	 * A playlist manager loaded a playlist from its file: a stopped service holding a copy of the
	 * same playlist takes the loaded one.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running.get();
				if (service != null && service.isStopped() && loaded.isSamePlaylist(service.playlist))
					service.playlist = loaded;
			}
		});
	}

	/**
	 * A playlist manager expanded a playlist into a new one with the same id: a stopped service
	 * holding a copy of it takes the expanded one, as after a load.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceTrigger.MANUAL);
			startTrack();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			startTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		if (running.get() == this)
			running.clear();
		super.onDestroy();
	}

	/** Plays the track at index (-1: the current one); a paused track resumes. */
	private void play(int index) {
		if (playlist == null)
			return;
		if (index < 0)
			index = playlist.getCurrentIndex();
		if (state == PlaybackState.Paused && currentItem.isSameTrack(playlist.getItem(index))) {
			start();
			return;
		}
		if (!playlist.isValidIndex(index))
			return;
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void startTrack() {
		release();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		send(new Intent(BROADCAST_TRACK_CHANGED));
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String name = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
				player.setDataSource(currentItem.uri);
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist's repeat and shuffle modes pick the next track, if any.
		if (playlist != null && playlist.next(Playlist.AdvanceTrigger.TRACK_END))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused) {
				if (!currentItem.type.isLive())
					player.seekTo(resumePosition);
				start();
			}
		}
		else if (state == PlaybackState.Playing) {
			// A short loss (a call, a notification sound) pauses until the focus returns; a lasting
			// one pauses for good.
			resumePosition = getPosition();
			pause();
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void fail() {
		String message = getString(R.string.error_playing_track, getNowPlayingText());
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void start() {
		autoResume = false;
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		currentItem = null;
		audioManager.abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** Takes a playlist; playback of another playlist stops. */
	public void setPlaylist(Playlist newPlaylist) {
		if (state != PlaybackState.Stopped && !playlist.isSamePlaylist(newPlaylist))
			stop();
		playlist = newPlaylist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void seekTo(int positionMillis) {
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(positionMillis);
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, positionMillis));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing over the network rather than from the app's own files. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in ms, or -1 while no track is ready. */
	public int getPosition() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, or -1 while no track is ready or for a live stream. */
	public int getDuration() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
	}

	/** The current track's title (its uri when it has none), or "" with no track. */
	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
