package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class TrackLookupCallback implements com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.MetadataFetchTask.ItemCallback {
	final Audio470107 outer;
	final AudioItem item;
	
	TrackLookupCallback(Audio470107 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ListenerStats stats) {
		Audio470107.showTrackInfoDialog(outer, item, stats);  
	}
	
	@Override
	public final void onLoadFailed(String badHtml, int error) {
		// Only codes -3 and -1 store badHtml on outer. Every other code is ignored.
		switch (error) {
		case -3:
		case -1:
			outer.lastBadHtml = badHtml;
			break;
		}
	}    
}
