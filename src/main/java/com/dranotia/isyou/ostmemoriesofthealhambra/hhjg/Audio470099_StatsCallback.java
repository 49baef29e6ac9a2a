package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470099_StatsCallback implements MetadataFetchTask.ItemCallback {
	final Audio470099 audio;
	final AudioItem item;

	Audio470099_StatsCallback(Audio470099 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onItemLoaded(ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}

	/**
	 * Only ERROR_PAGE and ERROR_REQUEST keep the stream URL. Any other error code is ignored.
	 */
	@Override
	public final void onItemError(String url, int response) {
		if (response == MetadataFetchTask.ERROR_PAGE || response == MetadataFetchTask.ERROR_REQUEST) {
			audio.lastBadUrl = url;
		}
	}
}
