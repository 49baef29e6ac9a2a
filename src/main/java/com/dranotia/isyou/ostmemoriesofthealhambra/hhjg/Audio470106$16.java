package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470106$16 implements MetadataFetchTask.ItemCallback {
	final Audio470106 outer;
	final AudioItem item;
	
    Audio470106$16(Audio470106 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onItemLoaded(ListenerStats listenerstats) {
    	// Hands the loaded stats to outer together with this item.
    	outer.showTrackInfoDialog(item, listenerstats);
    }

    @Override
    public final void onItemError(String s, int i) {
        // Only codes -3 and -1 keep s in lastBadHtml. Other codes are ignored.
        switch(i) {
        case -3: 
        case -1:
        	outer.lastBadHtml = s;
        	break;
        }
    }
}
