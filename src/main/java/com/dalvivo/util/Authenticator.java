/*
 * Turns each sign-in path into calls on DalvivoApi and maps the HTTP status of each reply onto
 * AuthListener events. A 200 becomes onAuthSuccess tagged with the provider type. A 401 or 422
 * becomes onAuthError, a guest signup retry or a Twitter redirect, depending on the path. Any
 * other status leaves the callback's handled flag false, so the listener hears nothing. Guest
 * sign-in is keyed on a random UUID kept in the app's private SharedPreferences. The Facebook and
 * Twitter flows first record SIGNUP or LOGIN in loginOrSignupMode and act on it only when the
 * provider's result comes back.
 */
package com.dalvivo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.dalvivo.Dalvivo;
import com.dalvivo.Dalvivo.Type;
import com.dalvivo.R;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Drives guest, email, Facebook and Twitter sign-in against the Dalvivo API and reports every
 * outcome through one AuthListener.
 */
public class Authenticator {
    private static final String TAG = "Authenticator";
    
    /**
     * Values stored in loginOrSignupMode. The field starts at 0, which matches neither, so a
     * provider result that arrives before a mode is set is ignored.
     */
    private static final int SIGNUP = 1;
    private static final int LOGIN = 2;
    /**
     * Guards against starting a second request while one is pending. The Dalvivo login and signup
     * callbacks clear it.
     */
    private boolean requestInProgress;

    /**
     * Success and error callbacks receive the raw response body string; the Facebook failure paths
     * instead pass a small JSON message built in this class. onAuthRedirect carries a map keyed by
     * the TWITTER_* constants below.
     */
    public interface AuthListener {
        void onAuthStart();    
        void onAuthSuccess(String resp, Type type);
        void onAuthError(String errmsg); // Error or cancel occurred 
        void onAuthRedirect(Type type, Map<String,Object> data); // Ask user for more info 
    }

    /**
     * Keys of the map sent to onAuthRedirect when a Twitter signup attempt gets 401 or 422. The
     * values are the TwitterAuthToken object, the Twitter user id and the username, which is the
     * set of values finishSignupTwitter takes.
     */
    public static final String TWITTER_TOKEN_KEY = "TWITTER_ACCESS_TOKEN";
    public static final String TWITTER_USERID_KEY = "TWITTER_USER_ID";
    public static final String TWITTER_USERNAME_KEY = "TWITTER_USERNAME";

    /**
     * Set through setAuthListener. The start of each request calls onAuthStart without a null
     * check, so a listener must be set before any sign-in method runs. The response callbacks skip
     * all work when it is null.
     */
    private AuthListener authListener;
    private Context mContext;
    /**
     * Holds 0, SIGNUP or LOGIN. It is written by the public Facebook and Twitter entry points and
     * read when the provider result arrives; nothing here resets it, so a later provider result
     * reuses the last mode set.
     */
    private int loginOrSignupMode;
    
    /**
     * The context is used to read the preference file name, to open SharedPreferences, and in most
     * DalvivoApi calls.
     */
    public Authenticator(Context context) {
        mContext = context;
    }
    
    public void setAuthListener(AuthListener listener) {
        authListener = listener;
    }
    
    /**
     * Tries to log in with the stored device GUID. A 401 or 422 is treated as needing a new
     * account, so signupGuest is called with the same GUID, and only that signup's outcome reaches
     * the listener. This method neither checks nor sets requestInProgress.
     */
    public void loginOrSignupGuest(){
        Log.v(TAG, "loginGuest");
        String guid = getGUID();
        authListener.onAuthStart();
        // The no-argument Handler binds to the calling thread's Looper, so this method and the
        // other request methods must run on a thread that has one, such as the main thread.
        DalvivoApi.loginGuest(mContext, guid, new ApiCallback(new Handler()){
            @Override
            public boolean onResult(HttpService.Response response) {
                boolean handled = false;
                if(authListener != null) {
                    switch(response.getStatus()) {
                    case 200:
                        authListener.onAuthSuccess(response.getBody(), Type.GUEST);
                        handled = true;
                        break;
                    case 401: //Unauthorized.
                    case 422: // Unprocessable Entity
                        signupGuest();
                        handled = true;
                        break;
                    }
                }
                return handled;
            }
        });
    }
    /**
     * Creates a guest account for the device GUID. Because getGUID returns the stored value, a
     * retry from loginOrSignupGuest signs up the same id that failed to log in. If a request is
     * already pending, the call does nothing, and no onAuthStart is sent from here.
     */
    public void signupGuest(){
        Log.v(TAG, "signupGuest");
        if(!requestInProgress){
            requestInProgress = true;
            final String guid = getGUID();
            DalvivoApi.signupGuest(mContext, guid, new ApiCallback(new Handler()){
                @Override
                public boolean onResult(HttpService.Response response) {
                    boolean handled = false;
                    // Cleared before the listener runs, so a listener that starts another request
                    // from inside its callback is not blocked by the guard.
                    requestInProgress = false;
                    if(authListener != null) {
                        switch(response.getStatus()) {
                        case 200:
                            authListener.onAuthSuccess(response.getBody(), Type.GUEST);
                            handled = true;
                            break;
                        case 401: //Unauthorized.
                        case 422: // Unprocessable Entity
                            authListener.onAuthError(response.getBody());
                            handled = true;
                            break;
                        }
                    }
                    return handled;
                }
            });
        }
    }
    
    /**
     * Reads the "GUID" preference and, on first use, generates a random UUID and stores it, so
     * later calls and later launches return the same value. Example: the first call finds null,
     * creates a 36-character UUID string and commits it; the second call reads that same string
     * back.
     */
    private String getGUID(){
        String prefStore = mContext.getString(R.string.preference_file_key);
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                prefStore, Context.MODE_PRIVATE);
        String guid = sharedPref.getString("GUID", null);
        if(guid == null){
            guid = UUID.randomUUID().toString();
            storeGUID(guid);
        }
        return guid;
    }
    
    private void storeGUID(String guid){
        String prefStore = mContext.getString(R.string.preference_file_key);
        SharedPreferences sharedPref = mContext.getSharedPreferences(prefStore, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is persisted before getGUID returns it.
        sharedPref.edit().putString("GUID", guid).commit();
    }
    
    /**
     * Logs in with email and password, sending the current user's guid along. While another
     * guarded request is pending, the call is dropped silently, without onAuthStart or any later
     * callback.
     */
    public void loginDalvivo(String email, String password){
        Log.v(TAG, "loginDalvivo");
        if(!requestInProgress){
            requestInProgress = true;
            authListener.onAuthStart();
            DalvivoApi.loginDalvivo(mContext, Dalvivo.getCurrentUser().guid, email, password,
                    new ApiCallback(new Handler()){
                @Override
                public boolean onResult(HttpService.Response response) {
                    boolean handled = false;
                    requestInProgress = false;
                    if(authListener != null){
                        switch(response.getStatus()){
                        case 200:
                            authListener.onAuthSuccess(response.getBody(), Type.DALVIVO);
                            handled = true;
                            break;
                        case 401: 
                        case 422: // Unprocessable Entity
                            authListener.onAuthError(response.getBody());
                            handled = true;
                            break;
                        }
                    }
                    return handled;
                }
            });
        }
    }
    /**
     * Creates an email account from name, email and password. It uses the same pending-request
     * guard and status handling as loginDalvivo, and success is tagged Type.DALVIVO.
     */
    public void signupDalvivo(String name, String email, String password){
        Log.v(TAG, "signupDalvivo");
        if(!requestInProgress){
            requestInProgress = true;
            authListener.onAuthStart();
            DalvivoApi.signupDalvivo(mContext, Dalvivo.getCurrentUser().guid, name, email, password,
                    new ApiCallback(new Handler()){
                @Override
                public boolean onResult(HttpService.Response response) {
                    boolean handled = false;
                    requestInProgress = false;
                    if(authListener != null) {
                        switch(response.getStatus()){
                        case 200:
                            authListener.onAuthSuccess(response.getBody(), Type.DALVIVO);
                            handled = true;
                            break;
                        case 401: //Unauthorized.
                        case 422: // Unprocessable Entity
                            authListener.onAuthError(response.getBody());
                            handled = true;
                            break;
                        }
                    }
                    return handled;
                }
            });
        }
    }
    
    /**
     * The mode must be written before startFacebook, because the Graph callback reads it to choose
     * between signup and login.
     */
    public void signupFacebook(Activity activity) {
        loginOrSignupMode = SIGNUP;
        startFacebook(activity);
    }
    
    public void loginFacebook(Activity activity) {
        loginOrSignupMode = LOGIN;
        startFacebook(activity);
    }
    
    /**
     * Replaces the active Facebook session with a new one and opens it for read with the email and
     * user_photos permissions, using the given activity. Each state change of that session is
     * routed to onFacebookResult.
     */
    private void startFacebook(Activity activity) {
        Session session = new Session(mContext);
        Session.setActiveSession(session);
        Session.OpenRequest request = new Session.OpenRequest(activity);
        List<String> fbPermissions = new ArrayList<String>();
        fbPermissions.add("email");
        fbPermissions.add("user_photos");
        request.setPermissions(fbPermissions);
        request.setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onFacebookResult(session, state, exception);
            }
        });
        session.openForRead(request);
    }
    
    /**
     * Private overloads that take the Graph user id and access token; only their parameters set
     * them apart from the public Activity versions.
     */
    private void loginFacebook(String fbuid, String fbAccessToken){
    	loginOrSignupFacebook(false, fbuid, fbAccessToken);
    }
    
    private void signupFacebook(String fbuid, String fbAccessToken){
    	loginOrSignupFacebook(true, fbuid, fbAccessToken);
    }
    
    /**
     * Sends the Facebook id and token along with the isSignup flag. Unlike the email calls, this
     * path does not check or set requestInProgress, and it passes Dalvivo.getInstance() rather
     * than mContext.
     */
    private void loginOrSignupFacebook(boolean isSignup, String fbuid, String fbAccessToken){
        DalvivoApi.loginOrSignupFacebook(Dalvivo.getInstance(), isSignup, Dalvivo.getCurrentUser().guid, fbuid, fbAccessToken, new ApiCallback(new Handler()){
            @Override
            public boolean onResult(HttpService.Response response) {
                boolean handled = false;
                if(authListener != null){
                    switch(response.getStatus()){
                    case 200:
                        authListener.onAuthSuccess(response.getBody(), Type.FACEBOOK);
                        handled = true;
                        break;
                    case 401: //Unauthorized.
                    case 422: // Unprocessable Entity
                        authListener.onAuthError(response.getBody());
                        handled = true;
                        break;
                    }
                }
                return handled;
            }
        });
    }
    
    /**
     * OPENED and OPENED_TOKEN_UPDATED trigger a Graph "me" request. CLOSED_LOGIN_FAILED clears the
     * active session's token and reports an error only when an exception accompanies it. All other
     * states are only logged.
     */
    private void onFacebookResult(final Session session, SessionState state, Exception exception) {
        Log.v(TAG, "facebook session: " + state.toString());
        switch(state){
        case OPENED:
        case OPENED_TOKEN_UPDATED:
            authListener.onAuthStart();
            // Fetches the Facebook user id. When user is null the listener hears an error.
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                public void onCompleted(GraphUser user, Response response) {
                    if(user != null){
                        switch(loginOrSignupMode){
                        case SIGNUP:
                        	signupFacebook(user.getId(), session.getAccessToken());
                            break;
                        case LOGIN:
                        	loginFacebook(user.getId(), session.getAccessToken());
                            break;
                        }
                    } else if(authListener != null){
                        authListener.onAuthError("{\"message\":\"Facebook login failed\"}");
                    }
                }
            });
            // Runs the request asynchronously; the outcome is delivered later to onCompleted.
            Request.executeBatchAsync(request);
            break;
        case CLOSED_LOGIN_FAILED:
            Session.getActiveSession().closeAndClearTokenInformation();
            if(exception != null && authListener != null){
                authListener.onAuthError("{\"message\":\"Facebook login failed\"}");
            }
            break;
        }
    }
    
    /**
     * Only records the mode. No request is sent until onTwitterAuthToken is called with the
     * Twitter token.
     */
    public void signupTwitter() {
        loginOrSignupMode = SIGNUP;
    }
    
    public void loginTwitter() {
        loginOrSignupMode = LOGIN;
    }
    
    /**
     * Both modes call DalvivoApi.loginTwitter with the token and secret. In SIGNUP mode a 401 or
     * 422 is not reported as an error; the credentials go to onAuthRedirect, so the caller can
     * collect a name and email and then call finishSignupTwitter. In LOGIN mode the same statuses
     * go to onAuthError. With the mode still 0, nothing is sent.
     */
    public void onTwitterAuthToken(final TwitterAuthToken accessToken, final String twitterUserId, final String twitterUsername) {
        switch(loginOrSignupMode){
        case SIGNUP:
            DalvivoApi.loginTwitter(Dalvivo.getInstance(), Dalvivo.getCurrentUser().guid, twitterUserId, accessToken.token, accessToken.secret, new ApiCallback(new Handler()){
                @Override
                public boolean onResult(HttpService.Response response) {
                    boolean handled = false;
                    if(authListener != null) {
                        switch(response.getStatus()){
                        case 200:
                            authListener.onAuthSuccess(response.getBody(), Type.TWITTER);
                            handled = true;
                            break;
                        case 401: //Unauthorized.
                        case 422: // Unprocessable Entity
                            // The map stores the TwitterAuthToken object itself under
                            // TWITTER_TOKEN_KEY, not just its token string.
                            Map<String, Object> dataMap = new HashMap<String, Object>();
                            dataMap.put(TWITTER_TOKEN_KEY, accessToken);
                            dataMap.put(TWITTER_USERID_KEY, twitterUserId);
                            dataMap.put(TWITTER_USERNAME_KEY, twitterUsername);
                            authListener.onAuthRedirect(Type.TWITTER, dataMap);
                            handled = true;
                            break;
                        }
                    }
                    return handled;
                }
            });
            break;
        case LOGIN:
            DalvivoApi.loginTwitter(Dalvivo.getInstance(), Dalvivo.getCurrentUser().guid, twitterUserId, accessToken.token, accessToken.secret, new ApiCallback(new Handler()){
                @Override
                public boolean onResult(HttpService.Response response) {
                    boolean handled = false;
                    if(authListener != null){
                        switch(response.getStatus()){
                        case 200:
                            authListener.onAuthSuccess(response.getBody(), Type.TWITTER);
                            handled = true;
                            break;
                        case 401: //Unauthorized.
                        case 422: // Unprocessable Entity
                            authListener.onAuthError(response.getBody());
                            handled = true;
                            break;
                        }
                    }
                    return handled;
                }
            });
            break;
        }
    }
    
    /**
     * Completes a Twitter signup using the extra name and email together with the values from the
     * redirect map. It reads neither loginOrSignupMode nor requestInProgress, so it can be called
     * directly after onAuthRedirect.
     */
    public void finishSignupTwitter(String name, String email, String twitterUsername, String twitterUserId, TwitterAuthToken accessToken){
        DalvivoApi.signupTwitter(mContext, Dalvivo.getCurrentUser().guid, twitterUserId, twitterUsername, accessToken.token, accessToken.secret, name, email, new ApiCallback(new Handler()){
            @Override
            public boolean onResult(HttpService.Response response) {
                    boolean handled = false;
                    if(authListener != null){
                        switch(response.getStatus()){
                        case 200:
                            authListener.onAuthSuccess(response.getBody(), Type.TWITTER);
                            handled = true;
                            break;
                        case 401: //Unauthorized.
                        case 422: // Unprocessable Entity
                            authListener.onAuthError(response.getBody());
                            handled = true;
                            break;
                        }
                    }
                return handled;
            }
        });
    }
}
