/*
 * Shows one Flurry native ad supplied by the hosting BoardActivity. onViewCreated finds the four
 * ad views and logs an ad-shown event. onActivityCreated then takes ad index 0 from the activity's
 * fetcher and, if it is ready, loads its assets, registers the fragment view for tracking and
 * hands the ad back to the activity. The cast limits this fragment to BoardActivity hosts.
 */
package com.dalvivo.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.dalvivo.R;
import com.dalvivo.util.DalvivoTracker;

public class FlurryAdsFragment extends Fragment {
  private static final String TAG = FlurryAdsFragment.class.getSimpleName();
  private ImageView adImage;
  private TextView adDescription;
  private TextView adTitle;
  private TextView adSponsor;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_flurry_ads, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    adImage = (ImageView) view.findViewById(R.id.ad_image);
    adSponsor = (TextView) view.findViewById(R.id.ad_sponsor);
    adTitle = (TextView) view.findViewById(R.id.ad_title);
    adDescription = (TextView) view.findViewById(R.id.ad_description);
    
    // The event is sent when the view is created, whether or not an ad turns out to be ready.
    DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_SITE_ADS, DalvivoTracker.ACTION_SHOW_AD, DalvivoTracker.LABEL_LEARNING_AD, 1L);
    
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    BoardActivity activity = (BoardActivity) getActivity();
    FlurryAdNative nativeAd = activity.getAdFetcher().getAdForIndex(0);

    // If no ad is ready, the views keep whatever the layout gave them.
    if (nativeAd != null && nativeAd.isReady()) {
      loadAssetInView(nativeAd, "headline", adTitle);
      loadAssetInView(nativeAd, "summary", adDescription);
      loadAssetInView(nativeAd, "source", adSponsor);
      loadAssetInView(nativeAd, "secHqImage", adImage);
      // The fragment's whole root view is the ad's tracking view.
      nativeAd.setTrackingView(getView());
      activity.setAd(nativeAd);
    }
  }

  /**
   * Loads a named asset into the view, or hides the view when the ad lacks that asset.
   */
  private void loadAssetInView(FlurryAdNative nativeAd, String assetName, View view) {
    FlurryAdNativeAsset asset = nativeAd.getAsset(assetName);
    if (asset != null) {
      asset.loadAssetIntoView(view);
    } else {
      view.setVisibility(View.GONE);
    }
  }
}
