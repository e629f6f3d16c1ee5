// Stand-in for Twitter Kit's callback: hears a sign-in's success or failure.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
	public abstract void success(Result<T> result);

	public abstract void failure(TwitterException exception);
}
