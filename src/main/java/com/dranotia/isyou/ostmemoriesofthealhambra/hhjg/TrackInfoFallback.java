/*
 * Closes dialog 3 and shows track-info dialog 2 filled only from the item's title and description.
 * Artist, album, year and stream fields are set to empty strings, and the dialog is prepared
 * before they are filled.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class TrackInfoFallback implements Runnable {
	final Audio470107 outer;
	final AudioItem item;
	
	TrackInfoFallback(Audio470107 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio470107.resetTrackInfo(outer);
		Audio470107.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio470107.refreshTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}	
}
