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
		audio.enablePlayback();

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
		audio.setTrackInfoMetadata();

		audio.showingTrackInfo = true;
		audio.setStopOnDismiss();
		audio.showDialog(2);
	}
}
