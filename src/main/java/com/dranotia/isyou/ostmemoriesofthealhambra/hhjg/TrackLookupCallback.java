package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class TrackLookupCallback implements com.dranotia.isyou.ostmemoriesofthealhambra.hhjg.MetadataFetchTask.ItemCallback {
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
	public final void onItemError(String badHtml, int error) {
		// Only codes -3 and -1 store badHtml on outer. Every other code is ignored.
		switch (error) {
		case -3:
		case -1:
			outer.lastBad7Html = badHtml;
			break;
		}
	}    
}
