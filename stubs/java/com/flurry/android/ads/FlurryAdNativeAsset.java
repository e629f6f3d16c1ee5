// Stand-in for Flurry's native ad asset: a named text or image of the house ad.
package com.flurry.android.ads;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FlurryAdNativeAsset {
	private final String value;

	FlurryAdNativeAsset(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Text goes into a TextView; an image asset shows as a solid colour, as the house ad has no
	 * picture to load.
	 */
	public void loadAssetIntoView(View view) {
		if (view instanceof TextView) {
			((TextView) view).setText(value);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
			view.setBackgroundColor(Color.rgb(0x3f, 0x6f, 0x9f));
		}
	}
}
