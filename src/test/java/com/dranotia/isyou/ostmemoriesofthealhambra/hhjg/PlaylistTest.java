/*
 * Checks Playlist's navigation rules on a three-track list built from the Audio470099 resource
 * arrays, the way the screen builds it. Each test gets a fresh playlist from the helper, then
 * drives next, previous, setCurrentIndex and shuffle and reads getCurrentIndex after each step.
 * The tests cover how the repeat mode decides what a track end leads to and that shuffle plays
 * each of the three tracks once, starting from the current one. They also check which resource
 * lists count as expandable, and that checkState passes on the test's thread but throws
 * IllegalStateException on another thread.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Audio470099's three tracks, built as the screen builds them. */
	private Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio470099/playlist_898987_702461_470099";
		// From here on the builder that addTracks returns is used, so the modes below are set on
		// that builder.
		builder = builder.addTracks(app, R.array.Audio470099_track_files, R.array.Audio470099_track_titles,
				R.array.Audio470099_track_descriptions, R.array.Audio470099_track_types);
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		return builder.build();
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsTheEndOfATrack() {
		Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertEquals(0, playlist.getCurrentIndex());
		// This manual step moves from 0 to 1, so the track end below reaches the last index, 2,
		// and returns true.
		playlist.next(Playlist.AdvanceTrigger.MANUAL);
		assertTrue(playlist.next(Playlist.AdvanceTrigger.TRACK_END));
		assertEquals(2, playlist.getCurrentIndex());
		// OFF stops after the last track; the user can still move on, to the first.
		assertFalse(playlist.next(Playlist.AdvanceTrigger.TRACK_END));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceTrigger.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());
		// From index 0, previous wraps to the last index, 2.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 at a track end but still returns true, so playback goes on with
		// the same track.
		assertTrue(playlist.next(Playlist.AdvanceTrigger.TRACK_END));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceTrigger.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Starting on the last track makes this a test of the ALL_TRACKS wrap from 2 to 0.
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(Playlist.AdvanceTrigger.TRACK_END));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOneThenRepeatsThatOrder() {
		Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(1);
		// The mode changes after build, and shuffle() then builds an order that must start at the
		// current track, 1.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> order = new ArrayList<Integer>();
		// Three track ends visit the whole shuffled order, and with ALL_TRACKS the third one wraps
		// back to its start, index 1.
		for (int i = 0; i < 3; i++) {
			order.add(playlist.getCurrentIndex());
			playlist.next(Playlist.AdvanceTrigger.TRACK_END);
		}
		assertEquals(1, (int) order.get(0));
		// Three distinct indices among three steps means no track came twice.
		assertEquals(3, new HashSet<Integer>(order).size());
		assertEquals(1, playlist.getCurrentIndex());
		playlist.previous();
		// From the start of the shuffled order, previous goes to the order's last entry, not to
		// the sequential neighbour 0.
		assertEquals(order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
	}

	@Test
	public void onlyAListWithAPlaylistFileIsExpandable() {
		assertTrue(Playlist.isExpandable(app, R.array.Audio470107_track_types, R.array.Audio470107_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio470106_track_types, R.array.Audio470106_track_files));
	}

	@Test
	public void playlistsSharedWithTheServiceAreReconciledOnTheMainThreadOnly() throws Exception {
		// The test's own thread serves as the main thread here, so this call must not throw.
		Playlist.checkState();
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		Thread worker = new Thread(() -> {
			try {
				Playlist.checkState();
			}
			catch (IllegalStateException e) {
				thrown.set(e);
			}
		});
		worker.start();
		// join makes sure the worker's catch has run before thrown is read; any other exception
		// leaves thrown null and fails the assertion.
		worker.join();
		assertTrue(thrown.get() instanceof IllegalStateException);
	}
}
