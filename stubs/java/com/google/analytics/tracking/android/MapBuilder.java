// Stand-in for Google Analytics v3's MapBuilder: builds hit maps keyed by GA's "&" parameter names.
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private static final String[][] CAMPAIGN_KEYS = {
		{ "utm_campaign", "&cn" }, { "utm_source", "&cs" }, { "utm_medium", "&cm" },
		{ "utm_term", "&ck" }, { "utm_content", "&cc" }, { "gclid", "&gclid" } };

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : String.valueOf(value));
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	/**
	 * Reads the utm_* and gclid parameters of a url, or of a bare query such as
	 * "utm_campaign=a&utm_source=b", into the campaign fields.
	 */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		String query = url.indexOf('?') < 0 ? url : url.substring(url.indexOf('?') + 1);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String name = pair.substring(0, eq);
			for (String[] key : CAMPAIGN_KEYS) {
				if (key[0].equals(name)) {
					set(key[1], Uri.decode(pair.substring(eq + 1)));
				}
			}
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}

	public MapBuilder set(String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}
}
