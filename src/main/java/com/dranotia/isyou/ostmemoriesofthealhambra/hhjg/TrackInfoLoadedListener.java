/*
 * On fetched track info, closes dialog 3, fills the activity's track-info fields from the item
 * plus the info's artist, album and year, then refreshes the text and shows dialog 2.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio470107 outer;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio470107 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio470107.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio470107.refreshTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Audio470107.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}	
}
