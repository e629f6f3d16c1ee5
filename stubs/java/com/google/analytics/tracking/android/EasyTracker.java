// Stand-in for Google Analytics v3's EasyTracker: the app's one tracker, sending a screen view when an activity starts.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	private EasyTracker(Context context) {
		super(GoogleAnalytics.getInstance(context));
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker(context);
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		set("&cd", activity.getClass().getCanonicalName());
		send(MapBuilder.createAppView().build());
	}

	/**
	 * Hits go out as they are sent, so nothing waits to be dispatched when an activity stops.
	 */
	public void activityStop(Activity activity) {
	}
}
