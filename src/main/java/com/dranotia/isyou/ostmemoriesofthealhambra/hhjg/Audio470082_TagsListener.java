/*
 * Shows the tags read for the item's track in dialog 2, together with the item's own title and
 * description, after ending the lookup and removing its progress dialog 3.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470082_TagsListener implements TrackInfoListener {
	final Audio470082 audio;
	final AudioItem item;

	Audio470082_TagsListener(Audio470082 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio470082.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null result (no tags, or an unreadable file) empties artist, album and year, so
			// tags of an earlier item do not show.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio470082.refreshTrackInfoText(audio);

		// Set before showDialog(2), since onPrepareDialog refills the view only while this is
		// true.
		audio.showingTrackInfo = true;
		Audio470082.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
