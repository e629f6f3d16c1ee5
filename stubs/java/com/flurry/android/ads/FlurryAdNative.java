// Stand-in for Flurry's native ad: a fetch delivers the app's own house ad.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The house ad is fetched on the main thread's next turn. A click on the tracking view reports
 * onClicked.
 */
public class FlurryAdNative {
	private final String adSpace;
	private final Map<String, FlurryAdNativeAsset> assets = new HashMap<String, FlurryAdNativeAsset>();
	private FlurryAdNativeListener listener;
	private View trackingView;
	private boolean destroyed;

	public FlurryAdNative(Context context, String adSpace) {
		this.adSpace = adSpace;
	}

	public void setListener(FlurryAdNativeListener listener) {
		this.listener = listener;
	}

	public void fetchAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				// Unlike Flurry, which fetches from its ad server and can report onError, this
				// stub always fills the same fixed assets and then calls onFetched.
				put("headline", "Learn something new every day");
				put("summary", "Follow boards on the topics you love and find new ones in Explore.");
				put("source", "Dalvivo");
				put("secImage", "house-ad://" + adSpace + "/icon");
				put("secHqImage", "house-ad://" + adSpace + "/image");
				if (listener != null) {
					listener.onFetched(FlurryAdNative.this);
				}
			}
		});
	}

	public boolean isReady() {
		return !destroyed && !assets.isEmpty();
	}

	public FlurryAdNativeAsset getAsset(String name) {
		return assets.get(name);
	}

	public void setTrackingView(View view) {
		trackingView = view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && !destroyed) {
					listener.onClicked(FlurryAdNative.this);
				}
			}
		});
	}

	public void destroy() {
		destroyed = true;
		assets.clear();
		if (trackingView != null) {
			trackingView.setOnClickListener(null);
			trackingView = null;
		}
	}

	private void put(String name, String value) {
		assets.put(name, new FlurryAdNativeAsset(value));
	}
}
