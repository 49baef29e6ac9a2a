package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470099$17 implements TrackInfoListener {
	final Audio470099 audio;
	final AudioItem item;

	Audio470099$17(Audio470099 a, AudioItem i) {
		audio = a; item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo i) {
		audio.removeDialog(3);
		Audio470099.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;

		if (i != null) {
			audio.trackInfoArtist = i.artist;
			audio.trackInfoAlbum = i.album;
			audio.trackInfoYear = i.year;
		} else {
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
