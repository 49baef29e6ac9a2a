/*
 * Listener that fills the activity's track-info fields from fetched tags, keeps title and
 * description from the item, removes dialog 3, refreshes the text and shows dialog 2.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

final class Audio470106_TagsListener implements TrackInfoListener
{

    final AudioItem item;
    final Audio470106 outer;
    Audio470106_TagsListener(Audio470106 audio, AudioItem item)
    {
outer = audio;
this.item = item; 
    }

@Override
public final void onTrackInfo(final TrackInfo trackInfo){
        outer.removeDialog(3);
        Audio470106.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo yields empty strings, not nulls, so refreshTrackInfoText always gets
        // text for artist, album and year.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else { outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio470106.refreshTrackInfoText(outer);
        // Set before showDialog(2), after refreshTrackInfoText and before prepareTrackInfoDialog.
        outer.showingTrackInfo = true;
        Audio470106.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
