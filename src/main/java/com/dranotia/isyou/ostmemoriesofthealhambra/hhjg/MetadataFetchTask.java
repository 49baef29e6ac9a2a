package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the listener figures of a live stream from the status page of its SHOUTcast-style server:
 * "/7.html" on the stream URL's scheme, host and port, whose body is one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * wrapped in HTML. Executed with the stream URL.
 * <p>
 * On success the callback hears onItemLoaded with the figures. On failure it hears
 * onItemError(stream URL, ERROR_REQUEST or ERROR_PAGE), then onItemLoaded(ListenerStats.empty()),
 * so the lookup still ends and the track shows without figures, as it does when a screen skips
 * a stream that failed before.
 */
public class MetadataFetchTask extends MetadataTask<String, ListenerStats> {
	public interface ItemCallback {
		void onItemLoaded(ListenerStats stats);

		void onItemError(String url, int code);
	}

	/** No status page came: the server could not be reached, did not answer in time or answered with an HTTP error. */
	public static final int ERROR_REQUEST = -1;
	/** The server's answer is not a status page. */
	public static final int ERROR_PAGE = -3;

	/** A status page is one short line; more than this is something else (a stream, say). */
	private static final int MAX_PAGE = 8192;

	private final ItemCallback callback;
	private String url;
	private int error;

	public MetadataFetchTask(ItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
			// A SHOUTcast v1 server sends the status page only to browsers; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				page = readPage(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_REQUEST;
			return null;
		}
		ListenerStats stats = parse(page);
		if (stats == null)
			error = ERROR_PAGE;
		return stats;
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		if (stats == null) {
			callback.onItemError(url, error);
			stats = ListenerStats.empty();
		}
		callback.onItemLoaded(stats);
	}

	/** Up to MAX_PAGE + 1 bytes of the answer, as text. */
	private static String readPage(InputStream in) throws IOException {
		byte[] buffer = new byte[MAX_PAGE + 1];
		int length = 0;
		int n;
		try {
			while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0)
				length += n;
		} finally {
			in.close();
		}
		return new String(buffer, 0, length, StandardCharsets.UTF_8);
	}

	/** The figures of a status page, or null when the text is not one. */
	private static ListenerStats parse(String page) {
		if (page.length() > MAX_PAGE)
			return null;
		// The song title, last, may itself hold commas.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7)
			return null;
		try {
			return new ListenerStats(number(values[0]), number(values[1]), number(values[2]),
					number(values[3]), number(values[4]), number(values[5]), values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int number(String value) {
		return Integer.parseInt(value.trim());
	}
}
