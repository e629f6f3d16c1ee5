// Stand-in for Twitter Kit's login button: runs the app's click listener, then signs in as the device's Twitter account (settings twitter.account, default "20001", and twitter.screen_name, default "dalvivo_reader").
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

/**
 * The sign-in asks no screen: the account on this device grants a new token, the session becomes
 * the active one, and the callback hears it on the main thread.
 */
public class TwitterLoginButton extends Button {
	private OnClickListener onClickListener;
	private Callback<TwitterSession> callback;

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
				signIn();
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	public void setCallback(Callback<TwitterSession> callback) {
		this.callback = callback;
	}

	/**
	 * No authorization screen is started, so no activity result belongs to the button.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void signIn() {
		final String account = System.getProperty("twitter.account", "20001");
		final String screenName = System.getProperty("twitter.screen_name", "dalvivo_reader");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) {
					return;
				}
				long userId;
				try {
					userId = Long.parseLong(account);
				} catch (NumberFormatException e) {
					callback.failure(new TwitterException("No Twitter account on this device"));
					return;
				}
				TwitterAuthToken token = new TwitterAuthToken(userId + "-" + UUID.randomUUID().toString().replace("-", ""),
						UUID.randomUUID().toString().replace("-", ""));
				TwitterSession session = new TwitterSession(token, userId, screenName);
				Twitter.getSessionManager().setActiveSession(session);
				callback.success(new Result<TwitterSession>(session));
			}
		});
	}
}
