package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, the track being played and the order they play in.
 * The id is the screen's relative URL (e.g. "Audio470107/playlist_898987_702461_470107"); its
 * directory part is the assets folder of the screen's asset tracks.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** What moves the playlist on: the user, or the end of the track being played. */
	public enum AdvanceTrigger { MANUAL, TRACK_END }

	public final String id;
	public final String title;
	public final String folder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description;
	public String coverUrl;
	public String author;
	public String category;
	private final List<AudioItem> items;
	/** The play order in shuffle mode: the item indexes, each once. */
	private final List<Integer> order;
	private int currentIndex;

	private Playlist(String id, String title, List<AudioItem> items, List<Integer> order, int currentIndex) {
		this.id = id;
		this.title = title;
		this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
		this.items = items;
		this.order = order;
		this.currentIndex = currentIndex;
	}

	/**
	 * Checks that the caller runs on the main thread: the playlists shared with AudioService are
	 * read and changed there only, so a reconcile with the service's playlist must run there.
	 */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists shared with the audio service are changed on the main thread only");
	}

	/** Whether the screen's track list holds a playlist file that the playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0)
				return true;
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.equalItems(items.get(i), item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** The same playlist (same id), maybe another copy of it. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same instance. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** A new random play order that starts with the current track, so it plays on. */
	public void shuffle() {
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in play order. At the end of a track, ONE_TRACK repeats it and OFF
	 * stops after the last one (false is returned, the index stays); otherwise the order starts again.
	 */
	public boolean next(AdvanceTrigger trigger) {
		if (items.isEmpty())
			return false;
		if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int position = playPosition() + 1;
		if (position >= items.size()) {
			if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
		return true;
	}

	/** Moves to the previous track in play order; before the first one comes the last. */
	public void previous() {
		if (items.isEmpty())
			return;
		int position = playPosition() - 1;
		if (position < 0)
			position = items.size() - 1;
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int playPosition() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	/**
	 * Builds a playlist: on a screen from its four string arrays, in a playlist manager from the
	 * same arrays with the playlist files among them expanded into their tracks (addTracks fetches
	 * them, so it runs on the manager's worker thread, and cancel() stops it).
	 */
	public static class PlaylistBuilder {
		public String path;
		public String title;
		public String ownerClassName;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String coverUrl;
		public String author;
		public String category;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		/** A screen's playlist, titled with the app's label. */
		public PlaylistBuilder(Context context) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		public PlaylistBuilder(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.of(types[i]);
					if (type == AudioItem.Type.PLAYLIST)
						expand(files[i], titles[i], descriptions[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			running = false;
			return this;
		}

		/** Fetches an M3U playlist file and adds its tracks. */
		private void expand(String url, String title, String description) throws IOException {
			URL base = new URL(url);
			HttpURLConnection connection = MetadataTask.open(base);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// An entry's title and length (-1: live) come on the #EXTINF line before it.
				String fileTitle = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						live = line.substring(8, comma > 0 ? comma : line.length()).trim().startsWith("-");
						fileTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						String trackTitle = fileTitle != null && fileTitle.length() > 0 ? fileTitle : title;
						items.add(new AudioItem(new URL(base, line).toString(), trackTitle, description,
								live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE));
						fileTitle = null;
						live = false;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** The playlist, or null when adding the tracks failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled)
				return null;
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
				order.add(i);
			Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items), order, items.isEmpty() ? -1 : 0);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.coverUrl = coverUrl;
			playlist.author = author;
			playlist.category = category;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files. A store made with no
	 * playlist reads one (then createPlaylist), one made with a playlist writes it.
	 */
	public static class PlaylistFileStore {
		public enum StoreState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		public volatile StoreState state = StoreState.PENDING;
		/** When the file was last written, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFileStore() {
		}

		public PlaylistFileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == StoreState.PENDING;
		}

		public boolean isRunning() {
			return state == StoreState.RUNNING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		/** Reads the file; throws FileNotFoundException when there is none. */
		public void read(Context context, String filename) throws IOException {
			state = StoreState.RUNNING;
			try {
				timestamp = context.getFileStreamPath(filename).lastModified();
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0 && state != StoreState.CANCELLED; )
						bytes.write(buffer, 0, n);
				}
				finally {
					in.close();
				}
				if (state == StoreState.CANCELLED)
					return;
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				if (state == StoreState.RUNNING)
					state = StoreState.DONE;
			}
			catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
		}

		/** The playlist read last. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			state = StoreState.RUNNING;
			try {
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(toJson(playlist).toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				timestamp = context.getFileStreamPath(filename).lastModified();
				state = StoreState.DONE;
			}
			catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
			catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items)
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("description", playlist.description).put("coverUrl", playlist.coverUrl)
					.put("author", playlist.author).put("category", playlist.category)
					.put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order))
					.put("tracks", tracks);
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length() && state != StoreState.CANCELLED; i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			JSONArray orderJson = json.getJSONArray("order");
			List<Integer> order = new ArrayList<Integer>();
			for (int i = 0; i < orderJson.length(); i++)
				order.add(orderJson.getInt(i));
			Playlist result = new Playlist(json.getString("id"), json.optString("title", null), items, order,
					json.getInt("currentIndex"));
			result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			result.description = json.optString("description", null);
			result.coverUrl = json.optString("coverUrl", null);
			result.author = json.optString("author", null);
			result.category = json.optString("category", null);
			return result;
		}
	}
}
