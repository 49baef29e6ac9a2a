/*
 * Ends a failed lookup: removes dialog 3 and shows a long toast that the track info could not be
 * got.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.widget.Toast;

final class Audio470099_ErrorToastRunnable implements Runnable {
	final Audio470099 audio;

    Audio470099_ErrorToastRunnable(Audio470099 audio) {
    	this.audio = audio;
    }
    
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
