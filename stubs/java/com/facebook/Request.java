// Stand-in for the Facebook SDK 3 Graph request: "me" answers the account the session is open for.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Each answer arrives on the main thread.
	 */
	public static void executeBatchAsync(Request... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			handler.post(new Runnable() {
				public void run() {
					request.execute();
				}
			});
		}
	}

	private void execute() {
		// Unlike the SDK, no Graph call is made: the user holds only the session's account id, and
		// an unopened session gives null.
		final String id = mSession == null ? null : mSession.getAccountId();
		GraphUser user = null;
		if (id != null) {
			user = new GraphUser() {
				public String getId() {
					return id;
				}
			};
		}
		mCallback.onCompleted(user, new Response(id == null ? "Session is not open" : null));
	}
}
