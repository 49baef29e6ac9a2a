/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3; the dialog
 * then has no artist, album, year or stream section.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470099_DescriptionRunnable implements Runnable {
	final Audio470099 audio;
	final AudioItem item;

	Audio470099_DescriptionRunnable(Audio470099 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio470099.resetTrackInfo(audio);
		Audio470099.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		// Emptied so that values from an earlier lookup do not appear with this item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio470099.refreshTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
