/*
 * Shows dialog 2 with only the item's title and description, in place of the progress dialog 3,
 * and empties artist, album, year and stream status so that no earlier lookup's values remain.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470082_DescriptionRunnable implements Runnable {
	final Audio470082 audio;
	final AudioItem item;

	Audio470082_DescriptionRunnable(Audio470082 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio470082.resetTrackInfo(audio);
		Audio470082.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio470082.refreshTrackInfoText(audio);
		// Set before showDialog(2), since onPrepareDialog refills the view only while this is
		// true.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
