package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470082$17 implements TrackInfoListener {
	final Audio470082 audio;
	final AudioItem item;

	Audio470082$17(Audio470082 a, AudioItem i) {
		audio = a; item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo i) {
		audio.removeDialog(3);
		Audio470082.resetTrackInfo(audio);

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
		Audio470082.refreshTrackInfoText(audio);

		audio.showingTrackInfo = true;
		Audio470082.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
