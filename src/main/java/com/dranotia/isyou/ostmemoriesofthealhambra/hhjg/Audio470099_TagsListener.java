/*
 * Shows the tags found for the item's track in dialog 2, together with the item's own title and
 * description, after removing dialog 3.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470099_TagsListener implements TrackInfoListener {
	final Audio470099 audio;
	final AudioItem item;

	Audio470099_TagsListener(Audio470099 audio, AudioItem item) {
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio470099.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null result empties artist, album and year, so tags of an earlier item do not
			// remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio470099.refreshTrackInfoText(audio);

		audio.showingTrackInfo = true;
		Audio470099.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
