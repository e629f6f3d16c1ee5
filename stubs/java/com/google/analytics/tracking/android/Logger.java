// Stand-in for Google Analytics v3's logger: writes to android.util.Log from the level set on.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	private static final int[] PRIORITIES = { Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR };

	private LogLevel level = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		this.level = level;
	}

	void log(LogLevel at, String message) {
		if (at.compareTo(level) >= 0) {
			Log.println(PRIORITIES[at.ordinal()], "GAV3", message);
		}
	}
}
