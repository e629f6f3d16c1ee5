// Stand-in for the Facebook SDK 3 Graph response: says whether the request failed.
package com.facebook;

public class Response {
	private final String mError;

	Response(String error) {
		mError = error;
	}

	@Override
	public String toString() {
		return mError == null ? "{Response: ok}" : "{Response: error: " + mError + "}";
	}
}
