package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked after
 * resetTrackInfo and prepareTrackInfoDialog run.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio470103 activity;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio470103 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio470103.resetTrackInfo(activity);
        Audio470103.prepareTrackInfoDialog(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio470103.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
