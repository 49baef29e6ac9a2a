package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
final class Audio470106_ErrorToastRunnable implements Runnable {
	final Audio470106 outer;

    Audio470106_ErrorToastRunnable(Audio470106 audio){
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
