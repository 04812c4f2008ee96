package com.garralia.multitaxi;

import android.util.Log;

// Logs an uncaught exception, then hands it on to the handler that was the default before
public class TryMe implements Thread.UncaughtExceptionHandler {
	/**
	 * Read once at construction; if there was no default then, crashes are only logged.
	 */
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("MultiTaxi", "Uncaught exception in " + thread.getName(), ex);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}
