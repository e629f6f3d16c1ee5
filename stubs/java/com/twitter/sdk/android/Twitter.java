// Stand-in for Twitter Kit's entry point: holds the sessions of the device's Twitter account.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {
	private static final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

	public static SessionManager<TwitterSession> getSessionManager() {
		return sessionManager;
	}
}
