/*
 * Sends app analytics to Google Analytics and keeps a converted copy of each hit for the app's own
 * analytics endpoint. sendEvent and sendView set fields on the shared GA tracker, send a hit built
 * by MapBuilder, then queue the copy through queueAnalyticsData. sendAnalyticData later posts the
 * whole queue in one batch through DalvivoApi and puts it back if the reply is not HTTP 200.
 * activityStart and activityStop pass the activity lifecycle to EasyTracker; activityStart first
 * copies utm extras from the launching Intent into campaign fields on the tracker. One lazily
 * created instance owns the tracker and the queue, and Dalvivo.getInstance() must already return
 * the application when it is built.
 */
package com.dalvivo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ShareActionProvider;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.dalvivo.Dalvivo;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DalvivoTracker
{
	// Google defined fieldnames
	public static final String	FIELD_SOURCE				= "utm_source";
	/**
	 * FIELD_MEDIUM and FIELD_CAMPAIGN are read as Intent extras in activityStart only when the
	 * FIELD_SOURCE extra is present.
	 */
	public static final String	FIELD_MEDIUM				= "utm_medium";
	public static final String	FIELD_CAMPAIGN				= "utm_campaign";

	// Event categories and actions
	public static final String	CATEGORY_REGISTRATION		= "Registration Action";
	/**
	 * Passed as the event category to sendEvent; the share listener uses CATEGORY_ACTIVE_SHARE
	 * with the chosen app's package name as the action.
	 */
	public static final String	CATEGORY_READING_LIST		= "Reading List";
	public static final String	CATEGORY_ACTIVE_SHARE		= "Active Share";
	public static final String	CATEGORY_CREATED_BOARDS		= "Created Boards";
	public static final String	CATEGORY_FIND_FRIENDS		= "Find Friends";
	public static final String	CATEGORY_ADD_FRIENDS		= "Add Friends";
	public static final String	CATEGORY_EXPLORE			= "Explore";
	public static final String	CATEGORY_CATEGORY			= "Category";
	public static final String	CATEGORY_BOARD				= "Board";
	public static final String	CATEGORY_USER_LIST			= "User List";
	public static final String	CATEGORY_SITE_ADS			= "Site Ads";
	public static final String	CATEGORY_DRAWER				= "Drawer";
	public static final String	CATEGORY_LEARNING			= "Learning";
	public static final String	CATEGORY_PROFILE			= "Profile";
	public static final String	CATEGORY_SEARCH				= "Search";
	public static final String	CATEGORY_SETTINGS			= "Settings";
	public static final String	CATEGORY_PREMIUM_CONTENT	= "Premium Content";

	public static final String	ACTION_SIGN_UP				= "Sign Up";
	public static final String	ACTION_SIGN_IN				= "Sign In";
	public static final String	ACTION_LOGOUT				= "Logout";
	public static final String	ACTION_FOLLOW				= "Follow";
	public static final String	ACTION_UNFOLLOW				= "Unfollow";
	public static final String	ACTION_CLICK_ON_BOARD		= "Clicked On Board";
	public static final String	ACTION_VIEWED_ORIGINAL		= "Viewed original";
	public static final String	ACTION_ADD_BOARD			= "Add board";
	public static final String	ACTION_REMOVE_BOARD			= "Remove board";
	public static final String	ACTION_ADD_TO_READING_LIST_BUTTON	= "Add to reading list button";
	public static final String	ACTION_IN_READING_LIST_BUTTON		= "In reading list button";
	public static final String	ACTION_CLICKED_ACTION_BAR_ICON		= "Clicked action bar icon";
	public static final String	ACTION_SCROLLED				= "Scrolled";
	public static final String	ACTION_ACTIVATE_SEARCH_BAR	= "Activate search bar";
	public static final String	ACTION_SUBMIT_SEARCH_QUERY	= "Submit search query";
	public static final String	ACTION_LOGO_CLICK			= "Logo click";
	public static final String	ACTION_SWIPED_LEFT			= "Swiped left";

	public static final String	ACTION_DISPLAY				= "Display";
	public static final String	ACTION_DISMISS				= "Dismiss";
	public static final String	ACTION_CLICKED				= "Clicked";
	public static final String	ACTION_VIEWED				= "Viewed";
	public static final String	ACTION_SHARED				= "Shared";
	public static final String	ACTION_INVITE				= "Invite";
	public static final String	ACTION_BOARD_PURCHASED		= "Board purchased";

	public static final String	ACTION_CLICK_AD				= "Click Ad";
	public static final String	ACTION_SHOW_AD				= "Show Ad";

	public static final String	ACTION_INTERSTITIAL_VIEWED	= "Interstitial viewed";

	public static final String	LABEL_OWN					= "Own";
	public static final String	LABEL_OTHER_USERS			= "Other user's";
	public static final String	LABEL_ADDED_TO_READING_LIST	= "Added to reading list";
	public static final String	LABEL_REMOVED_FROM_READING_LIST	= "Removed from reading list";
	public static final String	LABEL_VIEWED				= "Viewed";
	public static final String	LABEL_FEATURED				= "Featured";
	public static final String	LABEL_DALVIVO_ESSENTIALS	= "Dalvivo Essentials";
	public static final String	LABEL_PROFILE				= "Profile";
	public static final String	LABEL_LEARNING_AD			= "Learning Ad";
	public static final String	LABEL_OTHER					= "Other";
	public static final String	LABEL_BIO_DESCRIPTION		= "User Bio";
	public static final String	LABEL_MULTIPLE_CURATORS		= "Multiple curators";
	public static final String	LABEL_RECOMMENDED_BOARDS	= "Recommended Boards";
	public static final String	LABEL_FOLLOWINGS			= "Followings";
	public static final String	LABEL_FOLLOWERS				= "Followers";
	public static final String	LABEL_SMS					= "SMS";
	public static final String	LABEL_EMAIL					= "Email";
	public static final String	LABEL_TWITTER				= "Twitter";
	public static final String	LABEL_FACEBOOK				= "Facebook";
	public static final String	LABEL_WHATS_NEW				= "Whats New";
	/**
	 * These alias the action strings, so a follow recorded as a label carries the same text as one
	 * recorded as an action.
	 */
	public static final String	LABEL_FOLLOW				= ACTION_FOLLOW;
	public static final String	LABEL_UNFOLLOW				= ACTION_UNFOLLOW;
	public static final String	LABEL_SKIP					= "Skip";
	public static final String	LABEL_CATEGORY				= "Category";

	// Screen names
	public static final String	SCREEN_EXPLORE				= "Explore";
	public static final String	SCREEN_PROFILE				= "Profile";

	// log tag
	public static final String	TAG							= "DalvivoTracker";

	/**
	 * Values given to set() stay on the tracker, so event, screen and campaign fields set here
	 * also go with later hits until overwritten.
	 */
	private Tracker				gaTracker;

	private static DalvivoTracker	instance;

	private Gson				gson;
	/**
	 * Hits already converted by convertGAMapToDalvivoFormat, waiting for sendAnalyticData; a
	 * failed post appends its batch back here.
	 */
	private ArrayList<Map<String, String>> events;
	/**
	 * Caches activity class name to resolved string, filled by getActivityName so each class's
	 * resource is looked up once.
	 */
	private Map<String, String>	activityNames;

	private Map<String, String> trackerDefaults;
	private Boolean isSendingAnalytics;

	private DalvivoTracker()
	{
		// The application context keeps the tracker from holding on to any single activity.
		final Context context = Dalvivo.getInstance().getApplicationContext();
		EasyTracker.getInstance(context);
		gaTracker = EasyTracker.getInstance(context);

		GoogleAnalytics.getInstance(context);
		GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		// With dry run off, hits are actually dispatched to Google Analytics, not only logged.
		GoogleAnalytics.getInstance(context).setDryRun(false);

		gson = new Gson();
		events = new ArrayList<Map<String, String>>();
		activityNames = new HashMap<String, String>();
		trackerDefaults = new HashMap<String, String>();
		isSendingAnalytics = false;
	}

	public static DalvivoTracker getInstance()
	{
		if (instance == null)
		{
			instance = new DalvivoTracker();
		}

		return instance;
	}

	/**
	 * The event is sent twice: to GA, and as a copy queued for the batch post. For
	 * sendEvent(CATEGORY_SEARCH, ACTION_SUBMIT_SEARCH_QUERY, null, 1), "&ev" becomes "1" and the
	 * queued copy holds keys "ec", "ea", "el", "ev" plus device-type, tid and cid.
	 */
	public void sendEvent(String category, String action, String label, long value)
	{
		gaTracker.set("&ec", category);
		gaTracker.set("&ea", action);
		gaTracker.set("&el", label);
		gaTracker.set("&ev", String.valueOf(value));

		Map<String, String> event = MapBuilder.createEvent(category, action, label, value).build();

		gaTracker.send(event);
		queueAnalyticsData(event);
	}

	public void sendAnalyticData()
	{
		isSendingAnalytics = true;
		if (events != null && events.size() > 0)
		{
			// Cloning then clearing fixes the batch being posted, while events recorded during the
			// request go into the emptied list and wait for the next call.
			final ArrayList<Map<String, String>> eventsClone = (ArrayList<Map<String, String>>)events.clone();
			events.clear();
			DalvivoApi.postAnalytics(Dalvivo.getInstance().getApplicationContext(), eventsClone, new ApiCallback()
			{
				@Override
				public boolean onResult(HttpService.Response response)
				{
					boolean success = false;
					// Only HTTP_OK counts as success; any other status, e.g. 500 or even 201,
					// appends the batch after events queued meanwhile, so it is posted again on
					// the next call.
					switch (response.getStatus())
					{
					case HttpURLConnection.HTTP_OK:
						Log.v(TAG, "Sending log to Narratus successfully." + eventsClone.size() + " events sent.");
						success = true;
						break;
					default:
						// put the events back so they are sent on the next attempt
						Log.w(TAG, "Sending log to Narratus failed. Will retry with " + eventsClone.size() + " events.");
						events.addAll(eventsClone);
					}
					return success;
				}
			});
		}
	}

	/**
	 * Sets the screen name on the tracker as well as on the app view hit, so later event hits also
	 * carry it.
	 */
	public void sendView(String appScreen)
	{
		gaTracker.set("&cd", appScreen);
		Map<String, String> screenView = MapBuilder.createAppView().set("&cd", appScreen).build();
		gaTracker.send(screenView);
		queueAnalyticsData(screenView);
	}

	public void activityStart(Activity activity)
	{
		Intent intent = activity.getIntent();
		// Campaign fields are applied only when utm_source is present; a missing medium or
		// campaign extra comes back null and is formatted as the text "null".
		if (intent != null && intent.hasExtra(FIELD_SOURCE))
		{
			String source = intent.getStringExtra(FIELD_SOURCE);
			String medium = intent.getStringExtra(FIELD_MEDIUM);
			String campaign = intent.getStringExtra(FIELD_CAMPAIGN);
			setCampaignFields(medium, source, campaign);
		}

		Context context = Dalvivo.getInstance().getApplicationContext();
		// Each activityStart here needs a matching activityStop from the same activity for
		// EasyTracker's session tracking.
		EasyTracker.getInstance(context).activityStart(activity);
	}

	public void activityStop(Activity activity)
	{
		Context context = Dalvivo.getInstance().getApplicationContext();
		EasyTracker.getInstance(context).activityStop(activity);
	}

	private ShareActionProvider.OnShareTargetSelectedListener	shareTargetSelectedListener	= new ShareActionProvider.OnShareTargetSelectedListener()
																							{
		@Override
		public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
		{
			// Records the share with the chosen target's package name as the action, no label and
			// value 1; the intent must carry a component.
			sendEvent(CATEGORY_ACTIVE_SHARE, intent.getComponent().getPackageName(), null, 1);
			return false;
		}
																							};

	public ShareActionProvider.OnShareTargetSelectedListener getShareTargetSelectedListener()
	{
		return shareTargetSelectedListener;
	}

	/**
	 * Rebuilds a utm query string, e.g. campaign "autumn_sale", source "106", medium "email" gives
	 * utm_campaign=autumn_sale&utm_source=106&utm_medium=email, lets MapBuilder parse it into GA
	 * campaign fields, then copies each field onto the tracker.
	 */
	public void setCampaignFields(String medium, String source, String campaign)
	{
		// example url -
		// http://www.example.com?utm_campaign=autumn_sale&utm_source=106&utm_medium=email
		String url = String.format(Locale.US, "utm_campaign=%s&utm_source=%s&utm_medium=%s",
				 campaign, source, medium);

		MapBuilder mapBuilder = new MapBuilder();
		mapBuilder.setCampaignParamsFromUrl(url);
		// Set on the tracker, so the campaign goes with the hits that follow.
		for (Map.Entry<String, String> field : mapBuilder.build().entrySet())
		{
			gaTracker.set(field.getKey(), field.getValue());
		}
	}

	/**
	 * Resolves a string resource whose name is the activity's fully qualified class name, caching
	 * the text per class.
	 */
	private String getActivityName(Activity activity)
	{
		String className = activity.getClass().getName();
		if (!activityNames.containsKey(className))
		{
			Context context = Dalvivo.getInstance().getApplicationContext();
			String pkgName = context.getPackageName();
			int resId = context.getResources().getIdentifier(className, "string", pkgName);
			String activityName = context.getString(resId);
			activityNames.put(className, activityName);
		}
		return activityNames.get(className);
	}

	private void queueAnalyticsData(Map event)
	{
		Map dalvivoMap = convertGAMapToDalvivoFormat(event);
		events.add(dalvivoMap);
	}

	/**
	 * Each key loses every "&", so "&ec" becomes "ec" and "&cd" becomes "cd", and all values are
	 * cast to String.
	 */
	private Map convertGAMapToDalvivoFormat(Map event)
	{
		Set<String> keySet = event.keySet();
		Iterator<String> iterator = keySet.iterator();
		Map<String, String> dalvivoMap = new HashMap<String, String>();

		while (iterator.hasNext())
		{
			String GAKey = iterator.next();
			/**
			 * device-type must exist in the map;
			 * 	tid (google analytics tracking id) must exist in the map;
			 * 	cid - client id/GUID must exist in the map.
			 */

			//Google analytics prefixes its fields with "&", the Dalvivo keys are the same names without it
			String dalvivoKey = GAKey.replaceAll("&", "");
			dalvivoMap.put(dalvivoKey, (String) event.get(GAKey));
		}

		//Dalvivo
		dalvivoMap.put("device-type", "Android");
		dalvivoMap.put("tid", "UA-XXXXXXX-XX");
		// Requires a current user when a hit is queued, because the user's id becomes the client
		// id.
		dalvivoMap.put("cid", Dalvivo.getCurrentUser().id);
		return dalvivoMap;
	}
}
