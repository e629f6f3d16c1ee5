// Stand-in for Flurry's native ad listener: what happens to an ad.
package com.flurry.android.ads;

public interface FlurryAdNativeListener {
	void onFetched(FlurryAdNative adNative);

	void onShowFullscreen(FlurryAdNative adNative);

	void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode);

	void onCloseFullscreen(FlurryAdNative adNative);

	void onClicked(FlurryAdNative adNative);

	void onAppExit(FlurryAdNative adNative);
}
