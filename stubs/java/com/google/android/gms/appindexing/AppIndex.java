// Stand-in for Google Play services' App Indexing: records in the log which app page is in view.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {
	private static final String TAG = "AppIndex";

	public static final Api APP_INDEX_API = new Api("AppIndex.API");

	public static final class AppIndexApi {
		/**
		 * The client must be built with APP_INDEX_API and connected.
		 */
		public static void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl, List<?> outLinks) {
			if (!client.hasApi(APP_INDEX_API) || !client.isConnected()) {
				Log.w(TAG, "view " + appUri + " not recorded: client without App Indexing or not connected");
				return;
			}
			Log.v(TAG, "view \"" + title + "\" " + appUri + " (" + webUrl + ")");
		}

		public static void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
			Log.v(TAG, "viewEnd " + appUri);
		}
	}
}
