/*
 * Runnable that shows track-info dialog 2 for an item using only its title and description,
 * blanking artist, album, year and shoutcast. It first removes dialog 3, then prepares the dialog.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470106_DescriptionRunnable implements Runnable {
	final Audio470106 outer;
	final AudioItem item;

    Audio470106_DescriptionRunnable(Audio470106 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio470106.resetTrackInfo(outer);
        Audio470106.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio470106.refreshTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
