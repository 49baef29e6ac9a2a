package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

/**
 * Stores the bad HTML for some errors, and shows track info when stats load.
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
    public final void onItemError(String badHtml, int reason) {
        // Only reasons -3 and -1 record the bad HTML. Other errors leave lastBadHtml unchanged.
        if (reason == -3 || reason == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
}
