package com.dranotia.isyou.ostmemoriesofthealhambra.hhjg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class Blinker {
	private static final int INTERVAL_MILLISECS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	public Blinker(Runnable task) {
		this.task = task;
	}

	/**
	 * Starting again restarts the interval; the task never runs twice per tick.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLISECS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
