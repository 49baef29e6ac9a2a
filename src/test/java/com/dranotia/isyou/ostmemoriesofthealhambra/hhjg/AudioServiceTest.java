/*
 * Drives AudioService through start intents and direct calls against Robolectric's
 * ShadowMediaPlayer, checking the broadcasts it sends, its state and the players it creates. Every
 * media source reports a 60-second duration, and each new player is recorded in order in players.
 * The service object comes from its binder, as the screens get it, while the controller delivers
 * commands to that same instance. send turns the broadcasts of one command into strings such as
 * "STATE_CHANGED Playing" for exact comparison.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String APP = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.";
	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private int startId;

	@Before
	public void setUp() {
		// Every data source reports 60,000 ms with no preparation delay; getDuration later answers
		// that figure.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Players are recorded in creation order, so the list's size counts the tracks loaded so
		// far.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		broadcasts = AppHost.listen(APP + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR");
		// Bound as the screens bind it, through the weak reference of its binder.
		Intent start = new Intent(APP + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The controller keeps a strong reference to the service, so the binder's weak reference
		// still holds it here.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).service.get();
	}

	private Playlist playlist(String screen, int files, int titles, int descriptions, int types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// substring(5) drops "Audio", so Audio470099 gives a file name ending in 470099 inside the
		// screen's folder.
		builder.path = screen + "/playlist_898987_702461_" + screen.substring(5);
		return builder.addTracks(app, files, titles, descriptions, types).build();
	}

	/** Sends the service an action the way the screens do, and lets the player and broadcasts run. */
	private List<String> send(String action, int trackIndex) {
		broadcasts.clear();
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends no TRACK_INDEX extra, as for pause, next, previous and stop.
		if (trackIndex >= 0)
			intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling runs what the command posted to the main thread, so its broadcasts are in before
		// heard reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return heard();
	}

	/** Each broadcast heard as its event, then the value of its extra if it has one. */
	private List<String> heard() {
		List<String> heard = AppHost.events(broadcasts);
		// Every extra name is checked on each broadcast, so a broadcast carrying several extras
		// would show each value after its event.
		for (int i = 0; i < heard.size(); i++)
			for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
				if (broadcasts.get(i).hasExtra(APP + "extra." + extra))
					heard.set(i, heard.get(i) + " " + broadcasts.get(i).getExtras().get(APP + "extra." + extra));
		return heard;
	}

	@Test
	public void playsPausesMovesRepeatsAndStops() {
		Playlist playlist = playlist("Audio470099", R.array.Audio470099_track_files, R.array.Audio470099_track_titles,
				R.array.Audio470099_track_descriptions, R.array.Audio470099_track_types);
		service.setPlaylist(playlist);
		service.resumePosition = 0;
		service.setAutoResume(false);
		// Playing index 1 changes the track and announces its title, then moves through Preparing
		// to Playing, in that order.
		assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED The Quest", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
		assertTrue(service.isPlaying() && service.hasCurrentTrack());
		assertEquals("The Quest", service.getNowPlayingText());
		assertEquals(60000, service.getDuration());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		assertEquals(List.of("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
		service.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idle();
		// The list was not cleared after the pause, so index 0 still holds "STATE_CHANGED Paused"
		// and the seek's broadcast is at index 1.
		assertEquals("POSITION_CHANGED 30000", heard().get(1));
		assertEquals(30000, service.getPosition());
		// Play of the paused track resumes it in the same player.
		assertEquals(List.of("STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
		assertEquals(1, players.size());

		send(service.getNextAction(), -1);
		assertEquals("Epilogue", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		// Each track loaded gets a new player: the first play, Epilogue on next, and index 1 again
		// on previous make three.
		assertEquals(3, players.size());

		// At the end of a track the playlist's repeat mode picks what plays next.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Player 2 plays the track at index 1; completing it with ONE_TRACK repeat loads that
		// track again into player 3.
		players.get(2).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The Quest", service.getCurrentItem().title);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat off, completing player 3 moves on to player 4, and completing that runs past
		// the end, which leaves the service stopped with no current track and position -1.
		players.get(3).invokeCompletionListener();
		players.get(4).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());

		send(service.getPlayAction(), 0);
		assertEquals(List.of("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
	}

	@Test
	public void aTrackThatCannotBePlayedIsReportedAndStops() {
		Playlist playlist = playlist("Audio470106", R.array.Audio470106_track_files, R.array.Audio470106_track_titles,
				R.array.Audio470106_track_descriptions, R.array.Audio470106_track_types);
		// The shadow player throws this IOException when given track 2's URI, so that track cannot
		// be prepared.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("unreachable"));
		service.setPlaylist(playlist);
		List<String> sent = send(service.getPlayAction(), 2);
		// Only the last broadcast is checked; its message names the track by title.
		assertEquals("ERROR Unable to play Ending Theme", sent.get(sent.size() - 1));
		assertTrue(service.isStopped());
	}

	@Test
	public void aShortLossOfAudioFocusPausesUntilItReturnsUnlessTheUserTookOver() {
		Playlist playlist = playlist("Audio470099", R.array.Audio470099_track_files, R.array.Audio470099_track_titles,
				R.array.Audio470099_track_descriptions, R.array.Audio470099_track_types);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// While auto-resume is on, a transient loss pauses the track and regained focus resumes
		// it.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Turning auto-resume off during the loss keeps the track paused when focus returns.
		service.setAutoResume(false);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
