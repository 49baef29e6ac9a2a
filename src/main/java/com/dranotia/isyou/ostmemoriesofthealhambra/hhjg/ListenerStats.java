package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * The listener figures of a live stream, as its server's status page gives them.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the stream has a source (is on air). */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one shared instance that stands for "no figures"; the screens test for it by identity. */
	public static ListenerStats empty() {
		return EMPTY;
	}

	/** The song now on air, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
