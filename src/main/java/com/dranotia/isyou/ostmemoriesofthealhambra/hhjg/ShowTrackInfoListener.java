/*
 * Fills the track-info fields of the Audio470103 activity from a fetched TrackInfo and shows
 * dialog 2 after removing dialog 3. When trackInfo is null, artist, album and year are blanked;
 * the title and description always come from the item. refreshTrackInfoText and
 * prepareTrackInfoDialog run only after the fields are set, so both see the new values.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio470103 activity;
    final AudioItem item;
    ShowTrackInfoListener(Audio470103 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio470103.resetTrackInfo(activity);

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio470103.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Audio470103.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
