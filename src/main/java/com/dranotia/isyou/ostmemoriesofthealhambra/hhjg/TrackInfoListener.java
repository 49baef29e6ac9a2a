package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * Hears the end of a tag lookup by AssetMetadataTask or HttpMetadataTask.
 */
public interface TrackInfoListener {
	/**
	 * Called on the main thread with the tags read, or null when the file has none or could not
	 * be read.
	 */
	void onTrackInfo(TrackInfo info);
}
