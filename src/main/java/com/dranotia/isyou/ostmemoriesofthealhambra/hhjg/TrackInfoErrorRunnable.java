/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio470103 activity;
    TrackInfoErrorRunnable(Audio470103 audio) {
        activity = audio;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
