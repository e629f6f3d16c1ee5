// Stand-in for Twitter Kit's session manager: keeps the session of the last sign-in.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
	private T activeSession;

	public synchronized T getActiveSession() {
		return activeSession;
	}

	public synchronized void setActiveSession(T session) {
		activeSession = session;
	}
}
