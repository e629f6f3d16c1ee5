/*
 * Keeps a small pool of Flurry native ads ready and hands them out by list position. prefetchAds
 * stores a weak context and starts a fetch. Each fetched ad that has both image assets joins the
 * prefetched list. Every handout, success and failure then calls ensurePrefetchAd, which fetches
 * again while fewer than one ad is waiting and fewer than three failures have accumulated since
 * the last usable ad or refresh. getAdForIndex binds a waiting ad to an index so that position
 * keeps the same ad. refreshAds and destroyAllAds release ads, and the latter also drops the
 * context so no further fetches start.
 */
package com.dalvivo.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlurryAdFetcher {
    private static final String TAG = FlurryAdFetcher.class.getSimpleName();
    /**
     * The number of waiting ads that ensurePrefetchAd tops up to.
     */
    private static final int PREFETCHED_ADS_SIZE = 1;
    /**
     * Once fetchFailCount reaches 3, ensurePrefetchAd starts no fetches until refreshAds resets
     * the count or a fetch already in flight returns a usable ad.
     */
    private static final int MAX_FETCH_ATTEMPT = 3;
    /**
     * Receives events whose source is the prefetched list and whose property name is
     * "PrefetchedAdList", with the old and new list sizes.
     */
    private PropertyChangeListener onAdChangeListner;

    /**
     * Fetched, usable ads that are not yet bound to an index.
     */
    private List<FlurryAdNative> mPrefetchedAdList = new ArrayList<FlurryAdNative>();
    /**
     * Ads whose fetch has started and not yet reported back; they are kept so destroyAllAds can
     * destroy them.
     */
    private List<FlurryAdNative> mFetchingAdsList = new ArrayList<FlurryAdNative>();
    /**
     * Ads already handed out, keyed by the index they were bound to.
     */
    private Map<Integer,FlurryAdNative> adMapAtIndex = new HashMap<Integer, FlurryAdNative>();
    /**
     * Starts empty, so fetchAd does nothing until prefetchAds supplies a context. The reference is
     * weak, so the fetcher does not keep the context reachable.
     */
    private WeakReference<Context> mContext = new WeakReference<Context>(null);
    
    private int fetchFailCount = 0;
    
    public void setOnAdChangeListener(PropertyChangeListener listner){
        this.onAdChangeListner = listner;
    }

    
    /**
     * Returns the ad already bound to index, or binds and returns the oldest waiting ad, or null
     * when none is waiting. Example: with waiting ad A, getAdForIndex(5) moves A into the map
     * under 5, and a second getAdForIndex(5) returns A again without consuming anything. A top-up
     * is checked on every call.
     */
    public synchronized FlurryAdNative getAdForIndex(int index){
        FlurryAdNative ad = adMapAtIndex.get(index);
        if(ad == null){
            if(mPrefetchedAdList.size() > 0){
                ad = mPrefetchedAdList.remove(0);
                if(ad != null){
                    adMapAtIndex.put(index, ad);
                }
            }
        }
        ensurePrefetchAd();
        Log.v(TAG, "getAdForIndex = " + ad);
        return ad;
    }
    
    public void prefetchAds(Context context) {
        mContext = new WeakReference<Context>(context);
        fetchAd();
    }
    
    public int getPrefetchedAdsSize(){
        return mPrefetchedAdList.size();
    }
    
    public boolean hasAd(){
        return getPrefetchedAdsSize() > 0;
    }
    
    //Fetching an ad if the context is still available.
    private synchronized void fetchAd() {
        Context context = mContext.get();
        if (context != null) {
            Log.v(TAG, "Fetching Ad now");
            FlurryAdNative flurryAdNative = new FlurryAdNative(context, "Android Ad");
            flurryAdNative.setListener(listener);
            mFetchingAdsList.add(flurryAdNative);
            flurryAdNative.fetchAd();
        } else {
            Log.v(TAG, "Context is null, not fetching Ad");
        }
    }
    //Ensuring there are prefetched ads.
    private synchronized void ensurePrefetchAd(){
        if(getPrefetchedAdsSize() < PREFETCHED_ADS_SIZE){
            if(fetchFailCount < MAX_FETCH_ATTEMPT ){
                fetchAd();
            }
        }
    }
    
    /**
     * A usable ad is added and announced as a size change from n-1 to n, while an unusable one is
     * destroyed. The second event carries equal old and new sizes. It still arrives because it is
     * passed to the listener directly, and it follows the end of an in-flight fetch.
     */
    private synchronized void onFetched(FlurryAdNative adNative){
        if(canUseThisAd(adNative)){
            mPrefetchedAdList.add(adNative);
            if (onAdChangeListner != null){
                onAdChangeListner.propertyChange(new PropertyChangeEvent(mPrefetchedAdList, "PrefetchedAdList", getPrefetchedAdsSize() - 1 , getPrefetchedAdsSize()));
            }
        } else {
            adNative.destroy();
        }
        
        if(mFetchingAdsList.contains(adNative)){
            mFetchingAdsList.remove(adNative);
            if(onAdChangeListner!=null){
                onAdChangeListner.propertyChange(new PropertyChangeEvent(mPrefetchedAdList, "PrefetchedAdList", getPrefetchedAdsSize() , getPrefetchedAdsSize()));
            }
        }
        
        // A usable ad resets the failure streak; one without its images counts as a failure.
        fetchFailCount = canUseThisAd(adNative) ? 0 : fetchFailCount + 1;
        ensurePrefetchAd();
    }
    
    /**
     * The ad is destroyed only when it is still tracked as in flight, so an error for an ad
     * already released by destroyAllAds does not destroy it again. A failure is then counted and a
     * retry may start.
     */
    private synchronized void onFetchFailed(FlurryAdNative adNative){
        if(mFetchingAdsList.contains(adNative)){
            adNative.destroy();
            mFetchingAdsList.remove(adNative);
        }
        
        fetchFailCount += 1;
        ensurePrefetchAd();
    }
    
    /**
     * An ad is usable only when both the secImage and secHqImage assets exist with non-empty
     * values; a null ad is unusable.
     */
    private boolean canUseThisAd(FlurryAdNative flurryAdNative){
        if(flurryAdNative != null){
            FlurryAdNativeAsset imageAsset = flurryAdNative.getAsset("secHqImage");
            FlurryAdNativeAsset iconAsset = flurryAdNative.getAsset("secImage");
            if(iconAsset != null && !TextUtils.isEmpty(iconAsset.getValue()) &&
               (imageAsset != null && !TextUtils.isEmpty(imageAsset.getValue()))){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Destroys and forgets only the ads bound to indices. Waiting and in-flight ads are kept, so
     * the next getAdForIndex calls can hand them out. The failure count is reset, but no fetch is
     * started here.
     */
    public synchronized void refreshAds(){
        Iterator<FlurryAdNative> adIterator = adMapAtIndex.values().iterator();
        while(adIterator.hasNext()) {
            FlurryAdNative flurryAdNative = adIterator.next();
            flurryAdNative.destroy();
        }
        fetchFailCount = 0;
        adMapAtIndex.clear();
        Log.v(TAG, "refreshAd " + adMapAtIndex.size() + " prefetch " + mPrefetchedAdList.size() + " fetching " + mFetchingAdsList.size());
    }
    
    /**
     * The prefetched size is captured before clearing, so the event reports a change from that
     * size to 0. Clearing the context at the end makes later fetchAd calls, including ones
     * triggered by callbacks still arriving, return without fetching.
     */
    public synchronized void destroyAllAds(){
        refreshAds();
        int prefetched = getPrefetchedAdsSize();
        
        for(FlurryAdNative adNative : mPrefetchedAdList){
            adNative.destroy();
        }
        mPrefetchedAdList.clear();
        
        for(FlurryAdNative adNative : mFetchingAdsList){
            adNative.destroy();
        }
        if(onAdChangeListner != null){
            onAdChangeListner.propertyChange(new PropertyChangeEvent(mPrefetchedAdList, "PrefetchedAdList", prefetched , 0));
        }
        mFetchingAdsList.clear();
        Log.v(TAG, "destroyAllAds adList " + adMapAtIndex.size() 
             + " pre-fetched " + mPrefetchedAdList.size() + " fetched " 
             + mFetchingAdsList.size());
        mContext.clear();
    }
    
    /**
     * Shared by every ad this class creates; only fetch results, fetch errors and clicks have
     * effects. Errors of any type other than FETCH are ignored, so such an ad stays in the
     * in-flight list. Each click sends one tracker event with a value of 1.
     */
    FlurryAdNativeListener listener  = new FlurryAdNativeListener(){
        @Override
        public void onFetched(final FlurryAdNative adNative) {
            Log.v(TAG, "onFetched");
            FlurryAdFetcher.this.onFetched(adNative);
        }

        @Override
        public void onShowFullscreen(final FlurryAdNative adNative) {
            Log.v(TAG, "onShowFullscreen ");
        }

        @Override
        public void onError(final FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode) {
            if(adErrorType.equals(FlurryAdErrorType.FETCH)){
                Log.v(TAG, "onFetchFailed " + errorCode);
                FlurryAdFetcher.this.onFetchFailed(adNative);
            }
        }

        @Override
        public void onCloseFullscreen(final FlurryAdNative adNative) {
            Log.v(TAG, "onCloseFullscreen ");
        }

        @Override
        public void onClicked(final FlurryAdNative adNative) {
        	DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_SITE_ADS, DalvivoTracker.ACTION_CLICK_AD, DalvivoTracker.LABEL_LEARNING_AD, 1L);
            Log.v(TAG, "onClicked ");
        }

        @Override
        public void onAppExit(final FlurryAdNative adNative) {
            Log.v(TAG, "onAppExit ");
        }
    };
    

}
