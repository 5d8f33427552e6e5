/*
 * One Runnable, tick, posts itself again after every run, and start and stop add and remove it on
 * the main looper's handler.
 */
package com.ralvezo.onedirectionmusic.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start until stop, for a blink.
 */
public class ToggleTimer {

	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public ToggleTimer(final Runnable task) {

		tick = new Runnable() {

			@Override
			public void run() {

				task.run();
				// The next run is posted only after the task returns, so the chain continues until
				// stop removes it.
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	public void start() {

		// Removing first keeps a second start from queueing another chain that would double the
		// rate. The first run comes 500 ms after start, not at once.
		stop();
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {

		handler.removeCallbacks(tick);
	}
}
