// Stand-in for the Facebook SDK 3 session: opens as the device's own Facebook account (setting facebook.account, default "10001").
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * Opening asks no screen: the account signed in on this device grants the session, and the
 * callback hears OPENED on the main thread, or CLOSED_LOGIN_FAILED when the device has no account.
 */
public class Session {
	private static Session activeSession;

	private String mAccountId;
	private String mAccessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;

		/**
		 * No login screen is shown, so neither the activity nor the permissions are needed: the
		 * device's account grants them.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void openForRead(final OpenRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String account = System.getProperty("facebook.account", "10001");
				if (account.length() == 0) {
					if (request.mCallback != null) {
						request.mCallback.call(Session.this, SessionState.CLOSED_LOGIN_FAILED,
								new Exception("No Facebook account on this device"));
					}
					return;
				}
				mAccountId = account;
				mAccessToken = "fb" + account + UUID.randomUUID().toString().replace("-", "");
				if (request.mCallback != null) {
					request.mCallback.call(Session.this, SessionState.OPENED, null);
				}
			}
		});
	}

	/**
	 * Opening shows no login screen, so no activity result belongs to the session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void closeAndClearTokenInformation() {
		mAccountId = null;
		mAccessToken = null;
	}

	/** The account the session is open for, or null when it is not open. */
	String getAccountId() {
		return mAccountId;
	}
}
