package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track, executed with its URL, and hands them, or null when there
 * are none or the file cannot be fetched, to the listener. An ID3v1 tag at the end is read only
 * when the server gives the length, and then means fetching the whole file.
 */
public class HttpMetadataTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public HttpMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			HttpURLConnection connection = open(new URL(urls[0]));
			try (InputStream in = connection.getInputStream()) {
				return TrackInfo.read(in, connection.getContentLength());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
