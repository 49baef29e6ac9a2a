package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (the track's uri). AudioCacheService changes it on
 * the main thread while AudioCacheSaver writes it out on its own thread, hence the concurrent map.
 */
public class AudioCacheMap
{
	public interface Listener
	{
		/** A file the map no longer points at was deleted, or could not be. */
		void onFileDeleted(String key, String localPath, boolean success);
	}

	/** An empty map that is never changed. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public Listener mapListener;
	public CacheBinding.StatusListener statusListener;

	public AudioCacheMap(Listener listener)
	{
		mapListener = listener;
	}

	/** The cache's folder on the external storage, in the app's own folder there. */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dranotia.isyou.ostmemoriesofthealhambra.hhjg/cache/audio").getAbsolutePath();
	}

	/**
	 * The file a key is downloaded to: the hash of the key, so that like-named files of two
	 * servers do not meet, then the last segment of the key with only plain characters kept.
	 */
	public String createPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		name = (name == null) ? "" : "_" + name.replaceAll("[^\\w.-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + name).getAbsolutePath();
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public CacheItem get(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	/** The key's download finished and its file is kept. */
	public boolean isCached(String key)
	{
		return get(key).persistent;
	}

	public CacheItem.CacheState getState(String key)
	{
		return get(key).state;
	}

	/** Every call is told to the status listener, as the service saves after any of them. */
	public void setState(String key, CacheItem.CacheState state)
	{
		item(key).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public void setPersistent(String key, boolean persistent)
	{
		item(key).persistent = persistent;
	}

	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public String getPath(String key)
	{
		return get(key).path;
	}

	/** A file of the key at another path is deleted, as nothing points at it any more. */
	public void setPath(final String key, String path)
	{
		CacheItem item = item(key);
		final String oldPath = item.path;
		item.path = path;
		if ((oldPath.length() > 0) && (!oldPath.equals(path)) && (new File(oldPath).exists())) {
			new FileDeleteTask(new FileDeleteTask.Callback()
			{
				@Override
				public void onDeleted(boolean success)
				{
					if (mapListener != null) {
						mapListener.onFileDeleted(key, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}

	/** The other map's items take the place of this map's items of the same keys. */
	public void mergeFrom(AudioCacheMap other)
	{
		items.putAll(other.items);
	}

	void writeTo(DataOutputStream out) throws IOException
	{
		List<CacheItem> list = new ArrayList<>(items.values());
		out.writeInt(list.size());
		for (CacheItem item : list) {
			out.writeUTF(item.uri);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.persistent);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	void readFrom(DataInputStream in) throws IOException
	{
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = new CacheItem(in.readUTF());
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.persistent = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
			items.put(item.uri, item);
		}
	}
}
