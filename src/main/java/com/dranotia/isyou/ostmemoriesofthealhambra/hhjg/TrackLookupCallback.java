package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class TrackLookupCallback implements MetadataFetchTask.ItemCallback {
	final Audio470107 outer;
	final AudioItem item;
	
	TrackLookupCallback(Audio470107 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ListenerStats stats) {
		outer.showTrackInfo(item, stats);  
	}
	
	@Override
	public final void onItemError(String url, int error) {
		// Only ERROR_PAGE and ERROR_REQUEST store url on outer. Every other code is ignored.
		switch (error) {
		case MetadataFetchTask.ERROR_PAGE:
		case MetadataFetchTask.ERROR_REQUEST:
			outer.lastBadUrl = url;
			break;
		}
	}    
}
