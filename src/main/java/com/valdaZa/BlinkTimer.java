package com.valdaZa;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(), so a view it
 * toggles blinks.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		public final void run()
		{
			if (BlinkTimer.this.running)
			{
				BlinkTimer.this.action.run();
				BlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable action)
	{
		this.action = action;
	}

	/**
	 * Does nothing while the timer already runs.
	 */
	public void start()
	{
		if (!this.running)
		{
			this.running = true;
			this.handler.post(this.tick);
		}
	}

	public void stop()
	{
		this.running = false;
		this.handler.removeCallbacks(this.tick);
	}
}
