package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.widget.Toast;

final class Audio470082$19 implements Runnable {
	final Audio470082 audio;

    Audio470082$19(Audio470082 a) {
    	audio = a;
    }
    
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
