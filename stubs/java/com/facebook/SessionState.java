// Stand-in for the Facebook SDK 3 session states the app tells apart.
package com.facebook;

public enum SessionState {
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED
}
