// Stand-in for Google Play services' client: connects at once, as the APIs it is built with are local.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private static final String TAG = "GoogleApiClient";

	private final List<Api> apis;
	private boolean connected;

	private GoogleApiClient(List<Api> apis) {
		this.apis = apis;
	}

	public static class Builder {
		private final List<Api> apis = new ArrayList<Api>();

		/**
		 * The context is ignored here, while the library's builder keeps it to reach Google Play
		 * services.
		 */
		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(new ArrayList<Api>(apis));
		}
	}

	public void connect() {
		connected = true;
		Log.v(TAG, "connected to " + apis);
	}

	public void disconnect() {
		connected = false;
		Log.v(TAG, "disconnected from " + apis);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasApi(Api api) {
		return apis.contains(api);
	}
}
