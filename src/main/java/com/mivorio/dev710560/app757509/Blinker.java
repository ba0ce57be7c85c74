package com.mivorio.dev710560.app757509;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at the blink interval, from start() until stop(): the screens'
 * blinking time display while a track is paused.
 */
public class Blinker
{
	private static final long BLINK_INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	private final Runnable tick = new Runnable() {

		@Override
		public final void run() {
			task.run();
			handler.postDelayed(this, BLINK_INTERVAL);
		}
	};

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	/**
	 * Runs the task now and then every BLINK_INTERVAL ms. Starting a running blinker starts it
	 * over, so it never runs twice per interval.
	 */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	/**
	 * Ends the runs; the task's last effect stays, so callers restore the view themselves.
	 */
	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
