/*
 * Runs a local HTTP server with four paths (a full audio answer, an HTML page, a server error, and
 * a body held halfway by a latch) and checks what each download leaves behind: the cache entry,
 * its item state, the broadcast events and the files on disk. Each test binds a fresh service
 * through AppHost, sends action intents and waits on the events heard. The save and load tests
 * stand in for a new process by clearing the static map registered under a file name before
 * binding again.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService by its intents and bound calls. The test stands for the system: it
 * starts the services that the service under test starts, and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by the service's action, broadcast and extra names.
	 */
	private static final String P = "com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.";
	/**
	 * 100,000 zero bytes, so /slow.mp3 can pause after the first 50,000.
	 */
	private static final byte[] SONG = new byte[100_000];

	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host = new AppHost();
	private List<Intent> heard;
	/**
	 * Holds /slow.mp3 at its midpoint; tearDown counts it down so a held handler does not sit out
	 * its 10-second wait.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private String accept;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, and base is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> {
			accept = ex.getRequestHeaders().getFirst("Accept");
			answer(ex, 200, "audio/mpeg", SONG);
		});
		server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.createContext("/gone.mp3", ex -> answer(ex, 500, "audio/mpeg", new byte[0]));
		// Sends half of the song, then waits until the test lets it go on.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(SONG, 0, SONG.length / 2);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(SONG, SONG.length / 2, SONG.length / 2);
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Registered before any intent is sent, so every listed event the service broadcasts lands
		// in heard.
		heard = AppHost.listen(P + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED");
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer there is no body, as for the 500 answer; a positive
		// length sends a body of exactly that many bytes.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The AudioCacheService of a new process, reached as a screen reaches it: through its binder. */
	private AudioCacheService bind() {
		// A new AppHost has no services yet, so binding creates a new AudioCacheService, as a
		// fresh process would.
		host = new AppHost();
		return host.bindable(AudioCacheService.class);
	}

	private void send(String action, String extra, String value) {
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
	}

	/** Lets the host start what was started and runs the main looper until the condition holds. */
	private void runUntil(BooleanSupplier condition) {
		// On timeout the message lists the events heard so far, which shows how far the service
		// got.
		assertTrue("timed out; heard " + AppHost.events(heard), host.runUntil(condition, 10_000));
	}

	private String download(AudioCacheService cache, String name, String event) throws Exception {
		// Cleared first so that an event from an earlier download cannot satisfy this wait.
		heard.clear();
		send("DOWNLOAD", "FROM_URI", base + name);
		runUntil(() -> AppHost.events(heard).contains(event));
		// getPath answers with a path even for failed downloads; the error and cancel tests check
		// that no file exists there.
		return cache.getPath(base + name);
	}

	@Test
	public void downloadPutsTheFileInTheCacheOnce() throws Exception {
		AudioCacheService cache = bind();
		String path = download(cache, "/song.mp3", "DOWNLOADED");
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(cache.isCached(base + "/song.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "/song.mp3").state);

		// The second request answers ALREADY_IN_CACHE with the same path and moves the item from
		// DOWNLOADED to READY without a new DOWNLOADED event.
		assertEquals(path, download(cache, "/song.mp3", "ALREADY_IN_CACHE"));
		assertFalse(AppHost.events(heard).contains("DOWNLOADED"));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(base + "/song.mp3").state);
		// No download runs, so no download notification stays.
		assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());
	}

	@Test
	public void htmlAnswerAndServerErrorEndInError() throws Exception {
		AudioCacheService cache = bind();
		// An HTML content type and a 500 status both end the same way: ERROR state, not cached,
		// and neither the file nor its .part file left.
		for (String name : new String[] { "/page.mp3", "/gone.mp3" }) {
			String path = download(cache, name, "ERROR");
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + name).state);
			assertFalse(cache.isCached(base + name));
			assertFalse(new File(path).exists());
			assertFalse(new File(path + ".part").exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService cache = bind();
		String key = base + "/slow.mp3";
		send("DOWNLOAD", "FROM_URI", key);
		// The server has sent half of the song and is waiting on release, so the cancel arrives
		// mid-transfer.
		runUntil(() -> cache.getItem(key).state == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(key);
		// A condition that holds at once still makes one pass that delivers started intents and
		// idles the looper.
		runUntil(() -> true);
		// Once the downloader has the cancel, the rest of the song must not finish the download.
		release.countDown();
		runUntil(() -> cache.getItem(key).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(key));
		assertFalse(new File(cache.getPath(key)).exists());
		assertFalse(new File(cache.getPath(key) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService cache = bind();
		String path = download(cache, "/song.mp3", "DOWNLOADED");
		send("DELETE", "FROM_URI", base + "/song.mp3");
		runUntil(() -> AppHost.events(heard).contains("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(base + "/song.mp3"));
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception {
		AudioCacheService cache = bind();
		String path = download(cache, "/song.mp3", "DOWNLOADED");
		send("SAVE_CACHE", "FILENAME", "Audio470099_cache.dat");
		runUntil(() -> AppHost.events(heard).contains("SAVED"));
		// The first service is ended before its map is cleared from the registry.
		cache.onDestroy();
		// A new process starts with no map in memory.
		AudioCacheService.registerCacheMap("Audio470099_cache.dat", null);

		cache = bind();
		send("LOAD_CACHE", "FILENAME", "Audio470099_cache.dat");
		// LOAD_CACHE is awaited by the map appearing under its file name rather than by an event.
		runUntil(() -> AudioCacheService.findCacheMap("Audio470099_cache.dat") != null);
		cache.changeCurrentFile("Audio470099_cache.dat");
		assertTrue(cache.isCached(base + "/song.mp3"));
		// The loaded entry keeps the path and the DOWNLOADED state it was saved with.
		assertEquals(path, cache.getPath(base + "/song.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "/song.mp3").state);
	}

	@Test
	public void theFirstCacheFileKeepsWhatWasDownloadedBeforeIt() throws Exception {
		AudioCacheService cache = bind();
		download(cache, "/song.mp3", "DOWNLOADED");
		// No map is registered under this name, so switching to it must not lose the entry
		// downloaded before.
		AudioCacheService.registerCacheMap("Audio470106_cache.dat", null);
		cache.changeCurrentFile("Audio470106_cache.dat");
		runUntil(() -> true);
		assertTrue(cache.isCached(base + "/song.mp3"));
	}

	/** Downloads one file with a new service and saves its map as the file named. */
	private void saveAs(String name, String file) throws Exception {
		AudioCacheService cache = bind();
		download(cache, name, "DOWNLOADED");
		send("SAVE_CACHE", "FILENAME", file);
		runUntil(() -> AppHost.events(heard).contains("SAVED"));
		cache.onDestroy();
		AudioCacheService.registerCacheMap(file, null);
	}

	@Test
	public void aScreensConnectionKeepsTheEntriesOfTheOldAndOfItsOwnCacheFile() throws Exception {
		release.countDown();
		// Released first so that /slow.mp3 sends its whole body, and saveAs can finish it as an
		// ordinary download.
		saveAs("/song.mp3", "audio_cache.dat");
		saveAs("/slow.mp3", "Audio470099_cache.dat");

		AudioCacheService cache = bind();
		heard.clear();
		// Each saved file holds one entry. The old file is merged through mergeAndDelete and the
		// screen's own file is loaded through changeCurrentFile, so two LOADED events are awaited.
		cache.mergeAndDelete("audio_cache.dat");
		cache.changeCurrentFile("Audio470099_cache.dat");
		runUntil(() -> AppHost.events(heard).stream().filter("LOADED"::equals).count() == 2);
		assertTrue(cache.isCached(base + "/song.mp3"));
		assertTrue(cache.isCached(base + "/slow.mp3"));
	}
}
