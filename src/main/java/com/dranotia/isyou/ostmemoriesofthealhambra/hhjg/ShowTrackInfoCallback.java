package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * Stores the stream URL for some errors, and shows track info when stats load.
 */
final class ShowTrackInfoCallback implements MetadataFetchTask.ItemCallback {
    final Audio470103 activity;
    final AudioItem item;
    ShowTrackInfoCallback(Audio470103 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }
    @Override
    public final void onItemLoaded(ListenerStats streamStats) {
        activity.showTrackInfo(item, streamStats);
    }
    @Override
    public final void onItemError(String url, int reason) {
        // Only ERROR_PAGE and ERROR_REQUEST record the URL. Other errors leave lastBadUrl unchanged.
        if (reason == MetadataFetchTask.ERROR_PAGE || reason == MetadataFetchTask.ERROR_REQUEST) {
            activity.lastBadUrl = url;
        }
    }
}
