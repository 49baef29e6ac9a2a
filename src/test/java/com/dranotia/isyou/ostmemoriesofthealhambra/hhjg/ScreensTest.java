/*
 * Drives the app's screens under Robolectric and checks what the user sees against the bound audio
 * service, stored preferences, started intents, broadcasts and dialogs. setUp makes every
 * ShadowMediaPlayer report a 125000 ms duration and binds AudioService through AppHost. Each test
 * opens one screen with open, which waits until its list has rows, and tearDown destroys that
 * screen and stops the local HTTP servers. Helpers read row titles and texts, pick context-menu
 * entries by title, answer alert dialogs and play the system's part in permission requests. The
 * Audio470107 tests first call radio, which serves a playlist file and status pages on local
 * ports, and count the requests each page receives.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Package prefix, used for the preferences file name and the broadcast action prefix.
	 */
	private static final String APP = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	/**
	 * Every server started by serve, so tearDown can stop them and free port 8000 for the next
	 * test.
	 */
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Request counters, one per served path, so a test can prove how often a playlist file or
	 * status page was fetched.
	 */
	private final AtomicInteger playlistHits = new AtomicInteger();
	private final AtomicInteger radioHits = new AtomicInteger();
	private final AtomicInteger brokenHits = new AtomicInteger();

	@Before
	public void setUp() {
		// 125000 ms is 2 minutes 5 seconds, which the tests later read as the "2:05" total time
		// and the seek bar's maximum.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		// The service is kept so tests can wait on its isPlaying, isPaused and isStopped states.
		service = host.bindable(AudioService.class);
	}

	@After
	public void tearDown() {
		// A screen left running would still hear the broadcasts of later tests.
		if (controller != null)
			controller.pause().stop().destroy();
		for (HttpServer server : servers)
			server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Class<T> screen) {
		// setup takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(screen).setup();
		// The list may be filled after setup returns, so the test waits until rows, which is empty
		// while there is no adapter, finds a title.
		host.runUntil(() -> !rows(controller.get()).isEmpty(), 5000);
		return (T) controller.get();
	}

	/** The titles of the list's tracks. */
	private static List<String> rows(Activity screen) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// A missing adapter gives an empty list instead of an exception.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
			titles.add(adapter.getItem(i).title);
		return titles;
	}

	private static View row(Activity screen, int position) {
		// Only a row that is laid out has a view holder here; for any other position the holder is
		// null.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Picks an entry of a row's context menu, the menu a long press on the row opens. */
	private static void pick(Activity screen, int position, String entry) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Filling a fresh menu from the row gives the same entries a long press would; titles must
		// match exactly, and a missing entry fails with its name.
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(entry)) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no " + entry);
	}

	/** The options menu as the toolbar holds it, prepared afresh. */
	private static Menu options(Activity screen) {
		// Invalidating and then idling the main looper makes the menu be prepared again, so
		// checked states show the current choice.
		screen.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void aRowTapPlaysTheTrackAndTheControlsFollowThePlayer() {
		Audio470099 screen = open(Audio470099.class);
		assertEquals(List.of("Theme of the Alhambra", "The Quest", "Epilogue"), rows(screen));
		// "No track" is what the screen shows before anything has played.
		assertEquals("No track", text(screen, R.id.track_title));

		// Row 1 is "The Quest"; tapping it should start the service on that track.
		row(screen, 1).performClick();
		assertTrue(host.runUntil(service::isPlaying, 5000));
		assertEquals("The Quest", text(screen, R.id.track_title));
		// 125000 ms formats as 2:05.
		assertEquals("2:05", text(screen, R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(125000, seekBar.getMax());
		assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
		// The seek bar and the time follow the player once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(screen, R.id.time_current));

		// Pausing swaps the buttons: play becomes shown and pause hidden, and the play click below
		// reverses it.
		screen.findViewById(R.id.pause).performClick();
		assertTrue(host.runUntil(service::isPaused, 5000));
		assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
		screen.findViewById(R.id.play).performClick();
		assertTrue(host.runUntil(service::isPlaying, 5000));
		// next moves from row 1 to row 2, "Epilogue", and prev moves back to "The Quest", each
		// time with the service playing.
		screen.findViewById(R.id.next).performClick();
		assertTrue(host.runUntil(() -> text(screen, R.id.track_title).equals("Epilogue") && service.isPlaying(), 5000));
		screen.findViewById(R.id.prev).performClick();
		assertTrue(host.runUntil(() -> text(screen, R.id.track_title).equals("The Quest") && service.isPlaying(), 5000));

		// Go to current track brings the playing row into a list that shows one row at most.
		RecyclerView list = screen.findViewById(R.id.recycler);
		// A height of 1 pixel leaves room for one row at most, so the playing row is only visible
		// if the screen scrolls to it.
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		Menu menu = options(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Position 1, the row of "The Quest", must now be the first visible row.
		assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		// Once stopped, the title is empty and the current time is back to 0:00.
		assertTrue(host.runUntil(service::isStopped, 5000));
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		// With nothing playing, go to current track only shows this toast.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
		// A fixed track list has nothing to refresh.
		assertNull(menu.findItem(R.id.refresh));
	}

	@Test
	public void theShuffleButtonAndTheRepeatCycleShowStoreAndCheckTheChoice() {
		Audio470106 screen = open(Audio470106.class);
		assertEquals(List.of("Main Theme", "Battle Theme", "Ending Theme"), rows(screen));
		// The screens keep the choices in preferences named APP + "AudioActivity", read here
		// directly.
		SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		// Turning shuffle on shows a toast, stores "SHUFFLE" and tints the button with
		// primaryColor using SRC_IN; the second click reverses all three, with secondaryColor.
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(new PorterDuffColorFilter(screen.primaryColor, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		assertTrue(options(screen).findItem(R.id.shuffle_mode_on).isChecked());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(new PorterDuffColorFilter(screen.secondaryColor, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		assertTrue(options(screen).findItem(R.id.shuffle_mode_off).isChecked());

		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		// Each click moves to the next entry: the toast and stored value in cycle[i], the icon and
		// checked menu item in shows[i]. ALL_TRACKS and OFF share one icon, so here the checked
		// item is what tells them apart.
		String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
		int[][] shows = {{R.drawable.ic_repeat_one_black_24dp, R.id.repeat_mode_single}, {R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_all},
				{R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_off}};
		for (int i = 0; i < cycle.length; i++) {
			repeat.performClick();
			assertEquals(cycle[i][0], ShadowToast.getTextOfLatestToast());
			assertEquals(cycle[i][1], prefs.getString("REPEAT_MODE", null));
			// getCreatedFromResId gives the drawable resource the button's image came from.
			assertEquals(shows[i][0], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertTrue(options(screen).findItem(shows[i][1]).isChecked());
		}
		// The options submenu sets the same stored choice.
		screen.onOptionsItemSelected(options(screen).findItem(R.id.repeat_mode_all));
		// The loop left OFF stored, so ALL_TRACKS can only have come from this menu pick.
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the screen's request for the storage permission as the system does; gives its request code. */
	private int answerStorageRequest(Activity screen, int grant) {
		// When the grant is given, the permission is granted to the app first, so later checks by
		// the screen also see it.
		if (grant == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// The result intent carries the permission names and grant results that a permission
		// request returns to the activity.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
		// The request code lets a test check which request was answered.
		return request.requestCode;
	}

	@Test
	public void soundsAreSetOnlyAfterTheSettingsAndStoragePermissionsAreGranted() {
		// Mounted external storage lets the screen go on to write the sound file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// With OP_WRITE_SETTINGS errored, the app lacks the settings permission at first, so each
		// set request starts with the settings dialog.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio470106 screen = open(Audio470106.class);
		ShadowActivity shadow = shadowOf(screen);
		// Refused: the user declines the settings screen, then the storage permission.
		pick(screen, 0, "Set as ringtone");
		// Declining the dialog starts no settings screen.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadow.getNextStartedActivityForResult());
		pick(screen, 0, "Set as ringtone");
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		// Accepting opens the system's write-settings screen for this app's package.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// The op is allowed before the result comes back, so the screen sees the permission on
		// return and goes on to ask for storage.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		// The ringtone request comes back with code 1; with storage denied, no service is started.
		assertEquals(1, answerStorageRequest(screen, PackageManager.PERMISSION_DENIED));
		assertNull(shadowOf(app).getNextStartedService());

		// Granted after the reason is shown: the alarm sound is set.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		pick(screen, 1, "Set as alarm sound");
		answer(DialogInterface.BUTTON_POSITIVE);
		// The alarm-sound request comes back with code 3; once granted, SetRingtoneService is
		// started.
		assertEquals(3, answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED));
		Intent set = shadowOf(app).getNextStartedService();
		// The intent names the track picked in row 1, the screen's folder and the alarm type.
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Battle Theme", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
		assertEquals("Audio470106", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		// With both permissions held, the notification sound is set at once.
		pick(screen, 0, "Set as notification sound");
		// With both permissions held, no dialog or request comes first; the service intent is the
		// very next one.
		set = shadowOf(app).getNextStartedService();
		assertEquals("Main Theme", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
	}

	@Test
	public void aTrackAndWhatIsPlayingAreSharedAsText() {
		Audio470106 screen = open(Audio470106.class);
		// Sharing row 2 sends plain text with the title and the track's URL.
		pick(screen, 2, "Share");
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Ending Theme http://localhost:8000/tracks/ending_theme.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
		row(screen, 0).performClick();
		assertTrue(host.runUntil(service::isPlaying, 5000));
		// The toolbar's share names only the playing track, with no URL.
		screen.onOptionsItemSelected(options(screen).findItem(R.id.share));
		assertEquals("Listening to Main Theme", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsTags() {
		Audio470099 screen = open(Audio470099.class);
		pick(screen, 1, "Track info");
		// Dialog 3 is shown while the tags are read; it is then replaced by dialog 2 with the
		// results and removed.
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		assertTrue(host.runUntil(() -> shadowOf(screen).getDialogById(2) != null, 5000));
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("The Quest", text(info, R.id.title_text));
		assertEquals("Alhambra Ensemble", text(info, R.id.artist_text));
		assertEquals("Memories of the Alhambra OST", text(info, R.id.album_text));
		assertEquals("2018", text(info, R.id.year_text));
		assertEquals("Music of the journey.", text(info, R.id.description_text));
		// An asset track has no stream figures, so the SHOUTcast heading stays hidden.
		assertFalse(info.findViewById(R.id.shoutcast_heading).getVisibility() == View.VISIBLE);
	}

	private HttpServer serve(int port, String path, String body, AtomicInteger hits) throws IOException {
		// Port 0 lets the system pick a free port; each request to path is counted and answered
		// with 200 and the UTF-8 body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			hits.incrementAndGet();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Registering the server here lets tearDown stop it.
		servers.add(server);
		return server;
	}

	/**
	 * The radio's web server (localhost:8000 in Audio470107's track files) with its playlist file and
	 * its stream's status page, and a second station whose server answers with no status page.
	 */
	private void radio() throws IOException {
		// The broken station's /7.html answers with a page that has no comma-separated figures.
		HttpServer broken = serve(0, "/7.html", "<html>Not found</html>", brokenHits);
		// The tests read these fields as 12 listeners, 40 peak, 100 max, 9 unique, 128 kbps and
		// the current song "Night Theme".
		HttpServer radio = serve(8000, "/7.html", "<html><body>12,1,40,100,9,128,Night Theme</body></html>", radioHits);
		radio.createContext("/radio.m3u", exchange -> {
			playlistHits.incrementAndGet();
			// The first entry is the bare name "stream"; the second is a full URL on the broken
			// server's port, chosen by the system.
			byte[] bytes = ("#EXTM3U\n#EXTINF:-1,Alhambra Radio\nstream\n#EXTINF:-1,Granada Radio\nhttp://127.0.0.1:"
					+ broken.getAddress().getPort() + "/stream\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void theExpandableListComesThroughItsManagerAndOnTheNextStartFromItsSavedFile() throws IOException {
		// Listening starts before the screen opens so the broadcasts of its first load are caught.
		List<Intent> heard = AppHost.listen(APP + "Audio470107.PlaylistManager.broadcast.",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR");
		radio();
		Audio470107 screen = open(Audio470107.class);
		List<String> tracks = List.of("Alhambra Radio", "Granada Radio", "Lullaby", "Night Theme");
		assertEquals(tracks, rows(screen));
		// With no saved file yet, the load fails and the list is then expanded from the playlist
		// file.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), AppHost.events(heard));
		// Refresh expands it again, with the spinner running until the list is back.
		MenuItem refresh = options(screen).findItem(R.id.refresh);
		// Refresh shows the spinner as the item's action view and collapses it when the list is
		// back; it fetches the playlist file again, making 2 requests in all.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 5000));
		assertEquals(2, playlistHits.get());
		controller.pause().stop().destroy();
		// Destroying the screen leads to the expanded list being written to
		// Audio470107_playlist.json.
		assertTrue(host.runUntil(() -> app.getFileStreamPath("Audio470107_playlist.json").exists(), 5000));
		heard.clear();
		screen = open(Audio470107.class);
		// On the second start the saved file is loaded, so the server sees no third request.
		assertEquals(List.of("PLAYLIST_LOADED"), AppHost.events(heard));
		assertEquals(tracks, rows(screen));
		assertEquals(2, playlistHits.get());
	}

	/** Asks for a row's track info and waits for the info dialog. */
	private Dialog trackInfo(Activity screen, int position) {
		pick(screen, position, "Track info");
		// Dialog 2 may appear only after the info is fetched, so the wait covers both its
		// existence and its showing.
		assertTrue(host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing(), 5000));
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsListenerFiguresAndAFailedStreamIsNotAskedAgain() throws IOException {
		radio();
		Audio470107 screen = open(Audio470107.class);
		Dialog info = trackInfo(screen, 0);
		// The dialog joins its lines with the platform line separator.
		String nl = System.getProperty("line.separator");
		// The station title and the current song from the status page are joined by an empty line.
		assertEquals("Alhambra Radio" + nl + nl + "Night Theme", text(info, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("The playlist of the radio station.", text(info, R.id.description_text));
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(info.isShowing());

		// A stream whose server gives no status page shows without figures, and is not asked again.
		// (Robolectric shows a managed dialog again without onPrepareDialog, so the fields it fills
		// the dialog from are checked here.)
		for (int i = 0; i < 2; i++) {
			// Cancelling lets the next pick open the dialog anew; over two picks the broken server
			// is asked once, and the radio's status page only once, by the first dialog.
			trackInfo(screen, 1).cancel();
			assertEquals("Granada Radio", screen.trackInfoTitle);
			assertEquals("", screen.trackInfoShoutcast);
		}
		assertEquals(1, brokenHits.get());
		assertEquals(1, radioHits.get());
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void theInfoDialogAndTheListPositionOutliveTheScreensRecreation() {
		Audio470106 screen = open(Audio470106.class);
		screen.layoutManager.scrollToPosition(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Battle Theme", text(trackInfo(screen, 1), R.id.title_text));
		// recreate saves the state, destroys the activity and builds a new one, so the new
		// instance must be read from the controller.
		controller.recreate();
		screen = (Audio470106) controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 is still the first fully visible row, so the scroll position came through.
		assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());
		// The framework shows the saved dialog again; Robolectric does not, so the test does.
		screen.showDialog(2);
		Dialog info = shadowOf(screen).getDialogById(2);
		assertEquals("Battle Theme", text(info, R.id.title_text));
		assertEquals("Music of the duels.", text(info, R.id.description_text));
	}
}
