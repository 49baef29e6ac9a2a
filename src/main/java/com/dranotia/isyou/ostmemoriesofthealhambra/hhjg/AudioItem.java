package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist, built from one entry of a screen's four string arrays
 * (_track_files, _track_titles, _track_descriptions, _track_types).
 * Track types (the _track_types strings):
 *   "asset"    a file bundled in the playlist's assets folder; the file entry is its name there
 *   "remote"   an audio file on a web server; the file entry is its http(s) URL
 *   "stream"   a live stream; the file entry is its http(s) URL
 *   "playlist" an .m3u playlist file at an http(s) URL, which the playlist manager expands
 *              into its tracks (see Playlist.PlaylistBuilder)
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, REMOTE, STREAM, PLAYLIST;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The type named by a _track_types string; an unknown or empty string means an asset. */
		public static Type of(String name) {
			for (Type type : values())
				if (type.name().equalsIgnoreCase(name))
					return type;
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public final String uri;
	public final String title;
	public final String description;
	public final Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The one shared item that stands for "no track". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A remote file or stream, played by URL. */
	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.STREAM;
	}

	/** An item whose uri is a web link, which means something outside the app when shared. */
	public boolean isShareable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** The same file or stream (same uri and type), whatever its titles. */
	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	/** Both null, or the same track with the same title and description. */
	public static boolean equalItems(AudioItem a, AudioItem b) {
		if (a == null || b == null)
			return a == b;
		return a.isSameTrack(b) && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
