/*
 * Static client that turns each API call into an Intent for HttpService and reports the parceled
 * response back through an ApiCallback. Each public call gathers form parameters as a flat
 * alternating name/value list, usually URL-encoded by buildParams, and builds a URL under BASE_URI
 * with buildUrlString. getRequest, postRequest or postFile then attach a ResultReceiver and start
 * the service. The receiver hands the response to the caller's callback on that callback's
 * handler. A false return from the callback passes the response on to the globalCallback set
 * through setGlobalCallback. Some updates and deletes go out as POSTs carrying a "_method"
 * parameter that names the intended verb.
 */
package com.dalvivo.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.dalvivo.data.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DalvivoApi
{
	public static final String DOMAIN = "learni.st";
	public static final String PORT = "443";
	public static final String PROTOCOL = "https";
	/**
	 * Every request URL is built by appending path segments under this base. The setting
	 * dalvivo.api.base, when given, replaces it (a full base URI ending in "/v3/").
	 */
	public static final Uri BASE_URI = Uri.parse(System.getProperty("dalvivo.api.base", PROTOCOL + "://" + DOMAIN + ":" + PORT + "/v3/"));

	/**
	 * Constants
	 */
	private static final String TAG = "DalvivoApi";

	public static final int DEFAULT_RESOURCE_REQUEST_LIMIT = 10;

	/**
	 * Fallback for responses that a per-call callback reports as unhandled by returning false from
	 * onResult; while it is null there is no fallback. Each delivery reads it once at that moment,
	 * so it can be replaced while requests are still in flight.
	 */
	private static ApiCallback globalCallback;

	/**
	 * API calls
	 */
	public static void loginGuest(final Context context, final String guid, final ApiCallback callback)
	{
		// buildParams URL-encodes both names and values here, so buildParamString can later join
		// them into the body unchanged.
		final List<String> postParams = buildParams(
				"provider", "ios_device",
				"guid", guid);
		String url = buildUrlString(null, "login");
		postRequest(context, url, postParams, callback);
	}

	public static void signupGuest(final Context context, final String guid, final ApiCallback callback)
	{
		final List<String> postParams = buildParams(
				"provider", "ios_device",
				"guid", guid);
		String url = buildUrlString(null, "signup");
		postRequest(context, url, postParams, callback);
	}

	public static void loginDalvivo(final Context context, final String guid, final String email, final String password, final ApiCallback callback)
	{
		final List<String> postParams = buildParams(
				"provider", "dalvivo",
				"guid", guid,
				"email", email,
				"password", password);
		String url = buildUrlString(null, "login");
		postRequest(context, url, postParams, callback);
	}

	public static void signupDalvivo(final Context context, final String guid, final String fullName, final String email, final String password, final ApiCallback callback)
	{
		final List<String> postParams = buildParams(
				"provider", "dalvivo",
				"guid", guid,
				"name", fullName,
				"email", email,
				"password", password);
		String url = buildUrlString(null, "signup");
		postRequest(context, url, postParams, callback);
	}

	/**
	 * The signup flag only picks the endpoint; the parameter list is the same for both.
	 */
	public static void loginOrSignupFacebook(final Context context, boolean signup, final String guid, final String fbuid, final String accessToken, final ApiCallback callback)
	{
		final List<String> postParams = buildParams(
				"provider", "facebook",
				"guid", guid,
				"fbuid", fbuid,
				"access_token", accessToken);
		String url = buildUrlString(null, signup ? "signup" : "login");
		postRequest(context, url, postParams, callback);
	}

	public static void loginTwitter(final Context context, final String guid, final String twitterId, final String token, final String tokenSecret, final ApiCallback callback)
	{
		final List<String> postParams = buildParams(
				"provider", "twitter",
				"guid", guid,
				"user_id", twitterId,
				"oauth_token", token,
				"oauth_token_secret", tokenSecret);
		String url = buildUrlString(null, "login");
		postRequest(context, url, postParams, callback);
	}

	public static void signupTwitter(final Context context, final String guid, final String twitterId, final String screenName, final String token, final String tokenSecret, final String fullName, final String email, final ApiCallback callback)
	{
		final List<String> postParams = buildParams(
				"provider", "twitter",
				"guid", guid,
				"user_id", twitterId,
				"screen_name", screenName,
				"oauth_token", token,
				"oauth_token_secret", tokenSecret,
				"name", fullName,
				"email", email);
		String url = buildUrlString(null, "signup");
		postRequest(context, url, postParams, callback);
	}

	public static void getCurrentUser(final Context context, final String userId, final ApiCallback callback) {
		// The request is a plain GET to the fixed path users/me with no query string.
		String url = buildUrlString(null, "users", "me");
		getRequest(context, url, callback);
	}

	public static void registerDevice(final Context context, String registrationId, String oldRegId, final ApiCallback callback) {
		// A null oldRegId makes this call fail inside buildParams, because every value there is
		// passed to URLEncoder.encode.
		final List<String> postParams = buildParams(
				"device_token", registrationId,
				"previous_device_token", oldRegId,
				"device_type", "android");
		String url = buildUrlString(null, "mobile_devices", "register");
		postRequest(context, url, postParams, callback);
	}

	public static void unregisterDevice(final Context context, String registrationId, final ApiCallback callback) {
		// The request still travels as a POST; the "_method" parameter carries DELETE as a body
		// field.
		final List<String> postParams = buildParams(
				"device_token", registrationId,
				"_method", "DELETE");
		String url = buildUrlString(null, "mobile_devices", "unregister");
		postRequest(context, url, postParams, callback);
	}

	public static void getMobileDevice(final Context context, String registrationId, final ApiCallback callback) {
		final List<String> postParams = buildParams(
				"device_token", registrationId);
		String url = buildUrlString(null, "mobile_devices");
		postRequest(context, url, postParams, callback);
	}

	public static void updateMobileDevice(final Context context, String registrationId, Map<String, Boolean> remotePrefs, final ApiCallback callback) {
		final List<String> postParams = buildParams(
				"device_token", registrationId,
				"_method", "PUT");
		// These pairs are added after buildParams and are not URL-encoded, so the brackets go into
		// the body as written. For example, key "likes" mapped to true becomes
		// "notification_settings[likes]=1". A null Boolean value fails when it is unboxed. The
		// map's iteration order decides the order of the pairs.
		for(Map.Entry<String, Boolean> entries : remotePrefs.entrySet()) {
			postParams.add("notification_settings[" + entries.getKey() + "]");
			postParams.add(entries.getValue() ? "1" : "0");
		}
		String url = buildUrlString(null, "mobile_devices");
		postRequest(context, url, postParams, callback);
	}

	public static void getEmailPreferenceNames(final Context context, final ApiCallback callback) {
		String url = buildUrlString(null, "email_preference_data");
		getRequest(context, url, callback);
	}

	public static void getEmailPreferences(final Context context, final ApiCallback callback) {
		String url = buildUrlString(null, "email_preferences");
		getRequest(context, url, callback);
	}

	public static void updateEmailPreferences(final Context context, Map<String, Boolean> remotePrefs, final ApiCallback callback) {
		// There are no fixed parameters, so a plain list is used; an empty map yields an empty
		// body.
		final List<String> postParams = new ArrayList<String>();
		for(Map.Entry<String, Boolean> entries : remotePrefs.entrySet()) {
			postParams.add("email_preferences[" + entries.getKey() + "]");
			postParams.add(entries.getValue() ? "1" : "0");
		}
		String url = buildUrlString(null, "email_preferences");
		postRequest(context, url, postParams, callback);
	}

	public static void setOnboardingComplete(final Context context, final String userId, final ApiCallback callback) {
		final List<String> postParams = buildParams(
				"user[onboarding_complete]", "1",
				"_method", "PUT");
		// The user id becomes a path segment, so id "42" gives ".../v3/users/42".
		String url = buildUrlString(null, "users", userId);
		postRequest(context, url, postParams, callback);
	}

	public static void logout(Context context, ApiCallback callback) {
		String url = buildUrlString(null, "logout");
		// Null parameters make buildParamString return null, which buildPostRequestIntent turns
		// into an empty body.
		postRequest(context, url, null, callback);
	}

	public static void postAnalytics(Context context, final List<Map<String, String>> dataList, final ApiCallback callback) {
		// Gson serializes the list of maps to a JSON array such as [{"event":"open"}]. buildParams
		// then URL-encodes that text into the single value of "data".
		final Gson gson = new Gson();
		final String dataListString = gson.toJson(dataList);

		final List<String> postParams = buildParams(
				"data", dataListString);
		String url = buildUrlString(null, "log");
		postRequest(context, url, postParams, callback);
	}



	/**
	 * Build and execute API requests
	 */
	public static void getRequest(final Context context, final Request request, final ApiCallback callback)
	{
		// For GET, the request's parameters become query pairs, which Uri.Builder encodes itself.
		String url = buildUrlString(request.getParams(), request.getPath());
		getRequest(context, url, callback);
	}
	
	public static void postRequest(final Context context, final Request request, final ApiCallback callback)
	{
		// For POST, the same parameter list becomes the body, joined exactly as given without
		// further encoding.
		String url = buildUrlString(null, request.getPath());
		postRequest(context, url, request.getParams(), callback);
	}

	public static void postCollection(final Context context, final String resource, final List<String> params, final ApiCallback callback) {
		String url = buildUrlString(null, resource);
		postRequest(context, url, params, callback);
	}

	public static void postRequestWithFile(final Context context, final String resource, final String elementId, final String filename, final String name, final String mimeType, final ApiCallback callback)
	{
		String url = buildUrlString(null, resource, elementId);
		postFile(context, url, filename, name, mimeType, callback);
	}

	public static void postAssociation(final Context context, final String associationType, List<String> postParams, final ApiCallback callback) {
		String url = buildUrlString(null, associationType);
		postRequest(context, url, postParams, callback);
	}

	public static void deleteAssociation(final Context context, final String associationType, final String elementId, List<String> postParams, final ApiCallback callback) {
		// When a list is supplied, it is the caller's own list that gains the trailing
		// "_method"/"DELETE" pair.
		if (postParams == null) {
			postParams = new ArrayList<String>();
		}
		postParams.add("_method");
		postParams.add("DELETE");
		String url = buildUrlString(null, associationType, elementId);
		postRequest(context, url, postParams, callback);
	}

	/**
	 * Utils
	 *
	 */
	public static List<String> buildArrayParams(String paramName, List<String> values){
		// Every value is paired with the same name. For example, "ids[]" with values ["1","2"]
		// gives ids%5B%5D, 1, ids%5B%5D, 2, which later joins to "ids%5B%5D=1&ids%5B%5D=2". An
		// empty values list gives an empty result.
		final List<String> list = new ArrayList<String>();
		for(int i = 0; i < values.size(); i++) {
			try {
				list.add(URLEncoder.encode(paramName, "UTF-8"));
				list.add(URLEncoder.encode(values.get(i), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this handler is not expected to run.
				e.printStackTrace();
			}
		}
		return list;
	}

	public static List<String> buildParams(String ... params){
		// An odd count is rejected before any encoding, so the result always holds whole
		// name/value pairs. URLEncoder form-encodes each string, so "John Smith" becomes
		// "John+Smith".
		if (params.length % 2 != 0)
		{
			throw new IllegalArgumentException("must have an even number of params");
		}
		final List<String> list = new ArrayList<String>();
		for(String param : params) {
			try {
				list.add(URLEncoder.encode(param, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Joins pairs as name=value separated by "&", so [a, 1, b, 2] gives "a=1&b=2". A null list
	 * gives null and an empty list gives "". Strings are joined as they are, so callers must
	 * encode them first.
	 */
	private static String buildParamString(final List<String> params)
	{
		final String ret;
		if (params == null)
		{
			ret = null;
		}
		else
		{
			if (params.size() % 2 != 0)
			{
				throw new IllegalArgumentException("must have an even number of params");
			}
			
			final StringBuilder sb = new StringBuilder();
			
			for (int i = 0; i < params.size(); i += 2)
			{
				if (i != 0)
				{
					sb.append("&");
				}
				sb.append(params.get(i)).append("=").append(params.get(i + 1));
			}
			ret = sb.toString();
		}
		return ret;
	}

	
	private static String buildUrlString(final List<String> params, final String ... path)
	{
		// Path segments are appended to the base first and query pairs after. Uri.Builder encodes
		// each segment, name and value itself. The params list must have an even length; an odd
		// list would index past its end at the last name.
		final Uri.Builder b = BASE_URI.buildUpon();
		for (final String p : path)
		{
			b.appendPath(p);
		}
		if (params != null)
		{
			for (int i = 0; i < params.size(); i += 2)
			{
				b.appendQueryParameter(params.get(i), params.get(i + 1));
			}
		}
		return b.build().toString();
	}



	/**
	 * Execute HTTP requests
	 */
	private static boolean getRequest(final Context context, final String url, final ApiCallback callback)
	{
		final Intent intent = buildGetRequestIntent(context, url);
		// The receiver is bound to the callback's handler, so onReceiveResult, and with it
		// callback.onResult, runs on that handler's thread. The response is read from the RESPONSE
		// parcelable of the result bundle.
		intent.putExtra(HttpService.RECEIVER, new ResultReceiver(callback.getHandler()) {
			@Override
			protected void onReceiveResult(final int resultCode, final Bundle resultData) {
				final HttpService.Response response = resultData.getParcelable(HttpService.RESPONSE);
				boolean result = callback.onResult(response);
				// Results the caller did not handle go to the global callback in place now
				final ApiCallback global = globalCallback;
				// The field was copied into a local, so a setGlobalCallback call between the check
				// and the use cannot turn it null. Posting to the global callback's own handler
				// runs it on that callback's thread, not the caller's.
				if (!result && global != null) {
					global.getHandler().post(new Runnable() {
						@Override
						public void run() {
							global.onResult(response);
						}
					});
				}
			}
		});
		context.startService(intent);
		// Always returns true once the service is started; the request's outcome arrives later
		// through the callback.
		return true;
	}

	private static boolean postRequest(final Context context, final String url, final List<String> postParams, final ApiCallback callback)
	{
		final String paramString = buildParamString(postParams);
		final Intent intent = buildPostRequestIntent(context, url, paramString);
		// Delivery works the same way as in getRequest: the caller's callback runs first, and the
		// global fallback runs only when it returns false.
		intent.putExtra(HttpService.RECEIVER, new ResultReceiver(callback.getHandler()) {
			@Override
			protected void onReceiveResult(final int resultCode, final Bundle resultData) {
				final HttpService.Response response = resultData.getParcelable(HttpService.RESPONSE);
				boolean result = callback.onResult(response);
				final ApiCallback global = globalCallback;
				if (!result && global != null) {
					global.getHandler().post(new Runnable() {
						@Override
						public void run() {
							global.onResult(response);
						}
					});
				}
			}
		});
		context.startService(intent);
		return true;
	}

	private static void postFile(final Context context, String imageUrl, String imageFile, String name, String mimeType, final ApiCallback callback) {
		final Intent intent = buildPostFileIntent(context, imageUrl, imageFile, name, mimeType);
		// Uses the same delivery chain as the other requests but returns nothing.
		intent.putExtra(HttpService.RECEIVER, new ResultReceiver(callback.getHandler()) {
			@Override
			protected void onReceiveResult(final int resultCode, final Bundle resultData) {
				final HttpService.Response response = resultData.getParcelable(HttpService.RESPONSE);
				boolean result = callback.onResult(response);
				final ApiCallback global = globalCallback;
				if (!result && global != null) {
					global.getHandler().post(new Runnable() {
						@Override
						public void run() {
							global.onResult(response);
						}
					});
				}
			}
		});
		context.startService(intent);
	}

	private static Intent buildGetRequestIntent(final Context context, final String url)
	{
		// The explicit Intent targets HttpService; the METHOD extra selects GET, and no BODY extra
		// is added.
		final Intent intent = new Intent(context, HttpService.class);
		intent.putExtra(HttpService.URL, url);
		intent.putExtra(HttpService.METHOD, HttpService.GET);
		return intent;
	}

	private static Intent buildPostRequestIntent(final Context context, final String url, String postParamString)
	{
		String params = postParamString;
		// Null is replaced by "" so that the BODY extra is always a string.
		if (params == null){
			params = "";
		}
		final Intent intent = new Intent(context, HttpService.class);
		intent.putExtra(HttpService.URL, url);
		intent.putExtra(HttpService.BODY, params);
		intent.putExtra(HttpService.METHOD, HttpService.POST);
		return intent;
	}

	private static Intent buildPostFileIntent(final Context context, final String url, final String fileName, final String name, final String mimeType)
	{
		// Carries the local file name, the form field name and the MIME type as separate extras,
		// with METHOD set to POST_FILE.
		final Intent intent = new Intent(context, HttpService.class);
		intent.putExtra(HttpService.URL, url);
		intent.putExtra(HttpService.FILE_NAME, fileName);
		intent.putExtra(HttpService.METHOD, HttpService.POST_FILE);
		intent.putExtra(HttpService.NAME, name);
		intent.putExtra(HttpService.MIME_TYPE, mimeType);
		return intent;
	}

	public static void setGlobalCallback(ApiCallback callback) {
		// Replaces any earlier fallback, and null disables it. The change also affects requests
		// already started, because each delivery reads the field when it arrives.
		globalCallback = callback;
	}
}
