/*
 * Runs the playlist managers' intent services in-process against a local HTTP server, checking
 * their broadcasts, the status they record and the playlist held in their static fields.
 * Audio470107's manager is wrapped so that its track files are the server's radio playlist plus
 * one asset. EXPAND fetches that M3U list and builds the tracks from it, SAVE writes the playlist
 * to a file, and LOAD reads it back when the file is no older than the max age.
 * savesLoadsAndExpands runs the same round trip for four other managers, and the last test checks
 * that a stopped AudioService takes the new playlist.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast prefix of Audio470107's manager; EXTRA holds extra names with no screen
	 * in them, which every manager here shares.
	 */
	private static final String PM = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.Audio470107.PlaylistManager.";
	private static final String EXTRA = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.PlaylistManager.extra.";
	private static final String FILE = "Audio470107_playlist.json";
	private List<Intent> broadcasts;
	private Application app;
	private HttpServer server;
	private String radioUrl;
	/**
	 * Runs at the start of each /radio.m3u request, so a test can act while the fetch is in
	 * progress.
	 */
	private Runnable onRequest = () -> { };

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio.m3u", exchange -> {
			onRequest.run();
			// Two entries, a stream marked -1 and a 120-second relative file; the expand test
			// expects the first to come out live and both names to be resolved against the
			// playlist's URL.
			byte[] body = "#EXTM3U\n#EXTINF:-1,Alhambra Radio\nstream\n#EXTINF:120,Night Theme\nnight_theme.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/long.m3u", exchange -> {
			// Thirty bare track names; with lullaby.mp3 that makes 31 tracks, enough that a
			// shuffled order is very unlikely to come out sorted.
			StringBuilder tracks = new StringBuilder();
			for (int i = 0; i < 30; i++)
				tracks.append("track").append(i).append(".mp3\n");
			byte[] body = tracks.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		radioUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The screen's manager, with the radio's playlist file served by the test's own server. */
	private IntentServiceController<Audio470107_PlaylistManager> manager(Intent intent) {
		// An anonymous subclass whose resources answer the track files array with the server's URL
		// and lullaby.mp3, and pass every other array through to the real resources.
		Audio470107_PlaylistManager service = new Audio470107_PlaylistManager() {
			@Override
			public Resources getResources() {
				final Resources real = super.getResources();
				return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						// radioUrl is read each time the array is asked for, so a test can point
						// it at /long.m3u before the manager expands.
						return id == R.array.Audio470107_track_files ? new String[] {radioUrl, "lullaby.mp3"} : real.getStringArray(id);
					}
				};
			}
		};
		return IntentServiceController.of(service, intent).create();
	}

	private void listen(String prefix) {
		// broadcasts is only assigned here, so last works only in tests that called listen.
		broadcasts = AppHost.listen(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR");
	}

	private Intent last() {
		// Idles first so broadcasts posted to the main thread have arrived.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent load(long maxAge) {
		// MAX_AGE_MILLISECS is the oldest the file may be; aStaleOrMissingFileIsNotLoaded shows
		// that 0 takes it at any age.
		return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The screen's expandPlaylist: an empty playlist handed over, then EXPAND of the track arrays. */
	private Intent expand() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio470107/playlist_898987_702461_470107";
		// EXPAND works on the playlist set here, so this placeholder must be in place before the
		// intent is handled.
		Audio470107_PlaylistManager.setLoadedPlaylist(builder.build());
		return new Intent(PM + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio470107_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio470107_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470107_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470107_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandsTheRadioPlaylistThenSavesAndLoadsItWhileFresh() {
		listen(PM);
		manager(expand()).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// EXPANDED arrives first and SAVED last, since saving follows expansion.
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio470107_PlaylistManager.readStatus(app));
		Playlist expanded = Audio470107_PlaylistManager.getLoadedPlaylist();
		// Relative entries resolve against the directory of radio.m3u, so "stream" becomes base +
		// "stream".
		String base = radioUrl.replace("radio.m3u", "");
		assertEquals(3, expanded.size());
		assertEquals(base + "stream", expanded.getItem(0).uri);
		assertEquals("Alhambra Radio", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).type.isLive());
		assertEquals(AudioItem.Type.REMOTE, expanded.getItem(1).type);
		assertEquals("The playlist of the radio station.", expanded.getItem(1).description);
		assertTrue(expanded.getItem(2).isAsset());
		assertEquals("Audio470107", expanded.folder);

		manager(load(24 * 60 * 60 * 1000L)).handleIntent();
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertEquals(PlaylistStatus.FRESH, Audio470107_PlaylistManager.readStatus(app));
		Playlist loaded = Audio470107_PlaylistManager.getLoadedPlaylist();
		// isSamePlaylist holds between the loaded and expanded playlists while matches does not,
		// and each item pair is still equal by equalItems.
		assertTrue(loaded.isSamePlaylist(expanded) && !loaded.matches(expanded));
		for (int i = 0; i < 3; i++)
			assertTrue(AudioItem.equalItems(expanded.getItem(i), loaded.getItem(i)));
	}

	@Test
	public void anExpansionKeepsTheShuffleAndRepeatModesOfThePlaylistItReplaces() {
		radioUrl = radioUrl.replace("radio.m3u", "long.m3u");
		Intent expand = expand();
		// The placeholder expand() just registered; its modes are set before handling, and the
		// expansion must carry them over.
		Playlist placeholder = Audio470107_PlaylistManager.getLoadedPlaylist();
		placeholder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		placeholder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		manager(expand).handleIntent();
		Playlist expanded = Audio470107_PlaylistManager.getLoadedPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		List<Integer> played = new ArrayList<Integer>();
		// Records the current index, then advances manually, once per track.
		for (int i = 0; i < expanded.size(); i++, expanded.next(Playlist.AdvanceTrigger.MANUAL))
			played.add(expanded.getCurrentIndex());
		// 31 distinct indices in 31 steps mean each track came up once, and an order other than
		// ascending shows the shuffle took effect.
		assertEquals(31, new HashSet<Integer>(played).size());
		assertNotEquals(new ArrayList<Integer>(new TreeSet<Integer>(played)), played);
	}

	@Test
	public void aStaleOrMissingFileIsNotLoaded() {
		listen(PM);
		manager(expand()).handleIntent();
		File file = app.getFileStreamPath(FILE);
		// Backdates the saved file by two days, twice the one-day max age, so LOAD answers STALE.
		file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		manager(load(24 * 60 * 60 * 1000L)).handleIntent();
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
		// A max age of 0 takes the file whatever its age.
		manager(load(0)).handleIntent();
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", last().getAction());

		assertTrue(file.delete());
		// With the file deleted, even a max age of 0 ends in NOT_FOUND.
		manager(load(0)).handleIntent();
		assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aFailedExpansionOrAnIntentWithoutFileNameIsAnError() {
		listen(PM);
		// With the server stopped the radio fetch fails, so EXPAND ends in ERROR_EXPANDING.
		server.stop(0);
		manager(expand()).handleIntent();
		assertEquals(PM + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

		// LOAD and SAVE without a FILENAME extra end in ERROR_LOADING and ERROR_SAVING, and the
		// saving error is also the status readStatus returns.
		manager(new Intent(PM + "action.LOAD")).handleIntent();
		assertEquals(PM + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
		manager(new Intent(PM + "action.SAVE")).handleIntent();
		assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio470107_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsARunningExpansionAndTheLoadQueuedBehindIt() {
		listen(PM);
		Audio470107_PlaylistManager service = manager(expand()).get();
		// The system hands CANCEL to onStartCommand at once, here while the radio's file is fetched.
		onRequest = () -> service.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
		// onHandleIntent is called directly on the same instance, so the CANCEL that onRequest
		// sends reaches it in the middle of this expansion.
		service.onHandleIntent(expand());
		assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio470107_PlaylistManager.readStatus(app));
		// A LOAD handled after the cancelled expansion is reported as cancelled too.
		service.onHandleIntent(load(0));
		assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * SAVE of the playlist a screen hands over, then LOAD of the file into an equal playlist. EXPAND
	 * of it hands the expanded playlist to a stopped service holding a copy.
	 */
	private void savesLoadsAndExpands(Class<? extends IntentService> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get)
			throws Exception {
		// Each manager's actions and broadcasts carry its screen's name, while the extras use the
		// shared EXTRA names.
		String prefix = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg." + screen + ".PlaylistManager.";
		listen(prefix);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = screen + "/playlist";
		Playlist playlist = builder.addTracks(app, R.array.Audio470099_track_files, R.array.Audio470099_track_titles,
				R.array.Audio470099_track_descriptions, R.array.Audio470099_track_types).build();
		set.accept(playlist);
		Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", screen + ".json");
		// A new manager instance handles each intent, so the playlist passes between them only
		// through the static field that set and get reach.
		IntentServiceController.of(type.newInstance(), save).create().handleIntent();
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
		// Cleared so that get afterwards shows the playlist LOAD put back.
		set.accept(null);
		Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + ".json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		IntentServiceController.of(type.newInstance(), load).create().handleIntent();
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertTrue(get.get().isSamePlaylist(playlist));
		assertTrue(AudioItem.equalItems(playlist.getItem(2), get.get().getItem(2)));

		// Created with no intent and only handed the loaded playlist, this service stands in for
		// one that is stopped.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(get.get());
		Intent expand = new Intent(prefix + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio470099_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio470099_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470099_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470099_track_types);
		IntentServiceController.of(type.newInstance(), expand).create().handleIntent();
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", last().getAction());
		// After EXPAND the service's playlist matches the one the manager now holds.
		assertTrue(service.getPlaylist().matches(get.get()));
	}

	@Test
	public void manager82SavesLoadsAndExpands() throws Exception {
		savesLoadsAndExpands(Audio470082_PlaylistManager.class, "Audio470082", Audio470082_PlaylistManager::setCurrentPlaylist,
				Audio470082_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager99SavesLoadsAndExpands() throws Exception {
		savesLoadsAndExpands(Audio470099_PlaylistManager.class, "Audio470099", Audio470099_PlaylistManager::setCurrentPlaylist,
				Audio470099_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager103SavesLoadsAndExpands() throws Exception {
		savesLoadsAndExpands(Audio470103_PlaylistManager.class, "Audio470103", Audio470103_PlaylistManager::setCurrentPlaylist,
				Audio470103_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager106SavesLoadsAndExpands() throws Exception {
		savesLoadsAndExpands(Audio470106_PlaylistManager.class, "Audio470106", Audio470106_PlaylistManager::setCurrentPlaylist,
				Audio470106_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void aLoadedOrExpandedPlaylistReplacesTheCopyOfAStoppedAudioService() {
		// Created before the first expand and later given a fresh placeholder with the same path,
		// so only LOAD and the second EXPAND can give it a matching playlist.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		manager(expand()).handleIntent();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio470107/playlist_898987_702461_470107";
		service.setPlaylist(builder.build());
		manager(load(0)).handleIntent();
		// Idles so that anything the manager posted to the main thread has run before the
		// service's playlist is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist().matches(Audio470107_PlaylistManager.getLoadedPlaylist()));
		manager(expand()).handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist().matches(Audio470107_PlaylistManager.getLoadedPlaylist()));
	}
}
