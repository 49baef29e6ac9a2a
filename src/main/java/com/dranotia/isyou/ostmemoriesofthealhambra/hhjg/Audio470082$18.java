package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470082$18 implements Runnable {
	final Audio470082 audio;
	final AudioItem item;

	Audio470082$18(Audio470082 a, AudioItem i) {
		audio = a; item = i;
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
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
