package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one download at a time, asking for the
 * ACCEPT_HEADER types and refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. Without
 * OVERWRITE an existing file counts as downloaded. The body goes to TO_PATH + ".part" first, so an
 * unfinished download never stands at TO_PATH. CANCEL stops the download of FROM_URI.
 * Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries all extras of the request.
 */
public class FileDownloader extends Service
{
	private static final Executor QUEUE = Executors.newSingleThreadExecutor();
	private static final long PROGRESS_INTERVAL_MS = 500;

	/** The downloads started and not finished, by FROM_URI. Used on the main thread only. */
	private final Map<String, Download> downloads = new HashMap<>();
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		String key = intent.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
		Download download = downloads.get(key);
		if ("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (download != null) {
				// The download ends at its next read; a silent server ends that read by its timeout.
				// Dropping the connection here would wait on the main thread for a read in progress.
				download.cancel(false);
			} else if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		} else if (download == null) {
			download = new Download(intent);
			downloads.put(key, download);
			download.executeOnExecutor(QUEUE);
		}
		return START_NOT_STICKY;
	}

	private void broadcast(Intent request, String event, Intent extras)
	{
		Intent intent = new Intent("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void finished(Download download, String event, Intent extras)
	{
		broadcast(download.request, event, extras);
		downloads.remove(download.key);
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/** Ends with null when the file is in place, else with the error message. */
	private class Download extends AsyncTask<Void, Void, String>
	{
		final Intent request;
		final String key;

		Download(Intent request)
		{
			this.request = request;
			key = request.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.FROM_URI");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			File target = new File(request.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TO_PATH"));
			if ((!request.getBooleanExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.OVERWRITE", false)) && (target.exists())) {
				return null;
			}
			File part = new File(target.getPath() + ".part");
			HttpURLConnection connection = null;
			try {
				connection = MetadataTask.open(new URL(key));
				String accept = request.getStringExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				if (code / 100 != 2) {
					return "HTTP " + code + " " + connection.getResponseMessage();
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.UNACCEPTABLE_MIME_TYPES");
				if ((type != null) && (unacceptable != null)) {
					for (String mimeType : unacceptable) {
						if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
							return "Unacceptable content type " + type;
						}
					}
				}
				long total = Math.max(connection.getContentLength(), 0);
				broadcast(request, "DOWNLOADING", new Intent());
				long done = 0;
				long reported = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n; (!isCancelled()) && ((n = in.read(buffer)) >= 0); ) {
						out.write(buffer, 0, n);
						done += n;
						if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MS) {
							reported = System.currentTimeMillis();
							broadcast(request, "PROGRESS", new Intent()
									.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.PROGRESS_BYTES", done)
									.putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.TOTAL_BYTES", total));
						}
					}
				}
				if (isCancelled()) {
					part.delete();
					return null;
				}
				if (!part.renameTo(target)) {
					part.delete();
					return "Unable to write " + target;
				}
				return null;
			} catch (IOException e) {
				part.delete();
				return e.toString();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String error)
		{
			if (error == null) {
				finished(this, "DOWNLOADED", new Intent());
			} else {
				finished(this, "ERROR", new Intent().putExtra("com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.extra.ERROR_MESSAGE", error));
			}
		}

		@Override
		protected void onCancelled(String error)
		{
			finished(this, "CANCELLED", new Intent());
		}
	}
}
