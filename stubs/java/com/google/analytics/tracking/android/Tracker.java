// Stand-in for Google Analytics v3's tracker: fields set on it go with every later hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	/**
	 * A null value clears the field.
	 */
	public synchronized void set(String key, String value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	/**
	 * The hit's own fields win over the tracker's.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		analytics.send(hit);
	}
}
