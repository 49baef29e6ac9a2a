package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A track-info lookup: MetadataFetchTask for a live stream's listener figures, AssetMetadataTask
 * and HttpMetadataTask for a file's tags. A screen holds the one in flight and cancels it when the
 * progress dialog goes; a cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * How long a lookup waits to connect and for each read. AsyncTasks run one at a time, so a
	 * server that never answers would otherwise hold up every later task of the app.
	 */
	static final int TIMEOUT_MILLIS = 15000;

	static HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}
}
