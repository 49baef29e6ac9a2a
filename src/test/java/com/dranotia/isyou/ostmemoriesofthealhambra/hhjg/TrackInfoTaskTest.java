package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<Object> heard = new ArrayList<>();

	@After
	public void stopServer() {
		// Null when the test never called serve.
		if (server != null)
			server.stop(0);
	}

	/** Serves body at path on 127.0.0.1 and returns the server's base URL. */
	private String serve(String path, byte[] body) throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			// The declared length matches the body exactly, so the client gets a fixed-length
			// response.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Runs the task as a screen does and delivers its result on the main thread. */
	@SafeVarargs
	private final <P> void run(MetadataTask<P, ?> task, P... params) throws Exception {
		// get() waits only for the background part; the idle then runs what was posted to the main
		// looper, so callbacks have fired before anything is asserted.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stats objects are stored as they are; errors are stored as "url code", which is the form the
	 * asserts build.
	 */
	private MetadataFetchTask.ItemCallback statsCallback() {
		return new MetadataFetchTask.ItemCallback() {
			@Override
			public void onItemLoaded(ListenerStats stats) {
				heard.add(stats);
			}

			@Override
			public void onItemError(String url, int code) {
				heard.add(url + " " + code);
			}
		};
	}

	@Test
	public void aPageThatIsNoStatusPageAndASilentServerEndInTheirErrors() throws Exception {
		String stream = serve("/7.html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8)) + "/stream";
		run(new MetadataFetchTask(statsCallback()), stream);
		int port;
		// Binding to port 0 and closing the socket at once yields a port with most likely nothing
		// listening, so the request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String silent = "http://127.0.0.1:" + port + "/stream";
		run(new MetadataFetchTask(statsCallback()), silent);
		// Each error still ends the lookup, without figures.
		assertEquals(4, heard.size());
		assertEquals(stream + " " + MetadataFetchTask.ERROR_PAGE, heard.get(0));
		// assertSame: the result must be the shared empty instance, not just an equal object.
		assertSame(ListenerStats.empty(), heard.get(1));
		assertEquals(silent + " " + MetadataFetchTask.ERROR_REQUEST, heard.get(2));
		assertSame(ListenerStats.empty(), heard.get(3));
	}

	@Test
	public void fallsBackToTheId3v1TagAtTheEndOfARemoteFile() throws Exception {
		// An ID3v1 tag is the last 128 bytes, so in 300 bytes it starts at 300 − 128 = 172. Artist
		// starts 33 bytes into the tag and year 93 bytes in.
		byte[] file = new byte[300];
		byte[] tag = "TAG".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, file, 172, 3);
		System.arraycopy("Granada Strings".getBytes(StandardCharsets.ISO_8859_1), 0, file, 172 + 33, 15);
		System.arraycopy("1999".getBytes(StandardCharsets.ISO_8859_1), 0, file, 172 + 93, 4);
		String base = serve("/battle.mp3", file);
		run(new HttpMetadataTask(heard::add), base + "/battle.mp3");
		TrackInfo info = (TrackInfo) heard.get(0);
		assertEquals("Granada Strings", info.artist);
		// The album field, 63 bytes into the tag, stays all zero bytes and must come back as null.
		assertNull(info.album);
		assertEquals("1999", info.year);
	}
}
