package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470099$16 implements MetadataFetchTask.ItemCallback {
	final Audio470099 audio;
	final AudioItem item;

	Audio470099$16(Audio470099 a, AudioItem i) {
		audio = a; item = i;
	}
	
	@Override
	public final void onItemLoaded(ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}

	/**
	 * Only codes -3 and -1 keep the returned HTML. Any other error code is ignored.
	 */
	@Override
	public final void onItemError(String lastBadHtml, int response) {
		if (response == -3 || response == -1) {
			audio.lastBadHtml = lastBadHtml;
		}
	}
}
