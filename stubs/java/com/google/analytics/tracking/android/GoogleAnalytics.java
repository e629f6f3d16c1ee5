// Stand-in for Google Analytics v3's singleton: "sends" each hit by logging it, unless dry run is on.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();
	private boolean dryRun;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	void send(Map<String, String> hit) {
		if (dryRun) {
			logger.log(Logger.LogLevel.VERBOSE, "Dry run is on, hit not sent: " + hit);
		} else {
			logger.log(Logger.LogLevel.INFO, "Hit sent: " + hit);
		}
	}
}
