/*
 * Closes managed dialog 3 and shows a long toast that track info could not be fetched; it must run
 * on the UI thread.
 */
package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
	final Audio470107 outer;
	
	TrackInfoErrorNotifier(Audio470107 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
