/*
 * Passes a track info lookup's outcome to an Audio470106 screen: loaded stats go to its
 * showTrackInfoDialog together with the item, and a page or request error stores the failing URL
 * in its lastBadUrl.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470106_StatsCallback implements MetadataFetchTask.ItemCallback {
	final Audio470106 outer;
	/**
	 * The track the lookup was started for; it is handed back with the stats.
	 */
	final AudioItem item;
	
    Audio470106_StatsCallback(Audio470106 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(ListenerStats stats) {
    	outer.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onItemError(String url, int code) {
        // Only ERROR_PAGE and ERROR_REQUEST keep url in lastBadUrl. Other codes are ignored.
        switch(code) {
        case MetadataFetchTask.ERROR_PAGE: 
        case MetadataFetchTask.ERROR_REQUEST:
        	outer.lastBadUrl = url;
        	break;
        }
    }
}
