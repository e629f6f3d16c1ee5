package com.dalvivo.ui.auth;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.billing.DalvivoIabHelper;
import com.dalvivo.gcm.GcmUtil;
import com.dalvivo.model.Model;
import com.dalvivo.model.User;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.ui.ExploreActivity;
import com.dalvivo.util.Authenticator;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.JsonErrorResponse;
import com.dalvivo.util.Log;

import java.util.Map;

/**
 * Handles the authentication results
 */
public class LoginFragment extends Fragment implements Authenticator.AuthListener {

    private static final String TAG = LoginFragment.class.getSimpleName();

    protected Authenticator authenticator;

    /* Analytics tracking category */
    protected String trackerCategory;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context for the authenticator. The listener is set here and again
        // for each new view in onActivityCreated, and cleared in onDestroyView.
        authenticator = new Authenticator(getActivity().getApplicationContext());
        authenticator.setAuthListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        authenticator.setAuthListener(this);
        // Analytics
        trackerCategory = DalvivoTracker.CATEGORY_REGISTRATION;
        Intent intent = getActivity().getIntent();
        // From the drawer
        if (intent.hasExtra("com.dalvivo.authType")) {
            String authType = intent.getStringExtra("com.dalvivo.authType");
            if ("guest".equals(authType)) {
                trackerCategory = DalvivoTracker.CATEGORY_DRAWER;
            }
        }
        // From a board
        if (intent.hasExtra("com.dalvivo.extra.BoardId")) {
            trackerCategory = DalvivoTracker.CATEGORY_READING_LIST;
        }
        // From a premium reading list
        if (intent.hasExtra("com.dalvivo.SKU")) {
            trackerCategory = DalvivoTracker.CATEGORY_PREMIUM_CONTENT;
        }
        // From a user profile
        if (intent.hasExtra("com.dalvivo.extra.UserId")) {
            trackerCategory = DalvivoTracker.CATEGORY_PROFILE;
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        authenticator.setAuthListener(null);
    }

    @Override
    public void onAuthStart() {
        // NOOP
    }

    /**
     * User successfully logged in, load user's data.
     */
    @Override
    public void onAuthSuccess(final String responseBody, Dalvivo.Type authType) {
        // Parse authenticated user
        final User user = Model.fromJson(responseBody, User.class);
        // Store the auth type and user in Dalvivo.
        Dalvivo.getInstance().setAuthType(authType);
        // This user comes from the auth response. It is replaced by the full details once
        // getCurrentUser returns 200.
        Dalvivo.getInstance().setCurrentUser(user);
        // Load the current user's details
        onUserDataStart();
        // Register device for push notifications
        GcmUtil.checkRegistration(Dalvivo.getInstance());
    }

    /**
     * User is logged in to Twitter but still needs to submit an email address.
     * Display fields for entering more info.
     * @param authType
     * @param dataMap - Map containing any information required to create account.
     */
    @Override
    public void onAuthRedirect(Dalvivo.Type authType, Map<String, Object> dataMap) {
        // Redirect to TwitterCreateFragment
        final Activity activity = getActivity();
        // Only a Twitter redirect inside LoginActivity is handled. Any other combination is
        // ignored.
        if (activity instanceof LoginActivity && authType.equals(Dalvivo.Type.TWITTER)) {
            LoginActivity loginActivity = (LoginActivity) activity;
            loginActivity.pushTwitterCreateFragment(dataMap);
        }
        
    }

    @Override
    public void onAuthError(String responseBody) {
        // Log the failure and show the server's error message
        Log.v(TAG, "loginDalvivo failure: " + responseBody);
        displayLoginErrorToast(responseBody);
    }

    private void displayLoginErrorToast(String responseBody) {
        // Expects the body to be a JSON error object whose message becomes the toast text. A body
        // that is empty or not JSON, such as a server error page, gives a general message.
        JsonErrorResponse errorResponse = null;
        try {
            errorResponse = new Gson().fromJson(responseBody, JsonErrorResponse.class);
        } catch (JsonParseException e) {
            // Not an error object: the general message below is shown.
        }
        Toast.makeText(getActivity(), errorResponse != null ? errorResponse.getMessage()
                : getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Download details for current user.
     */
    private void onUserDataStart() {
        DalvivoApi.getCurrentUser(Dalvivo.getInstance(), Dalvivo.getInstance().getCurrentUserId(), new ApiCallback() {
            @Override
            public boolean onResult(HttpService.Response response) {
                boolean handled = true;
                // 200 stores the user, syncs purchases and opens ExploreActivity. 401 and 422
                // close this activity. Other statuses return false and are reported as not
                // handled.
                switch (response.getStatus()) {
                    // Success: mark complete and proceed to main activity
                    case 200:
                        // Store the authenticated user
                        User user = Model.fromJson(response.getBody(), User.class);
                        Dalvivo.getInstance().setCurrentUser(user);
                        // Check for purchased reading lists
                        DalvivoIabHelper.syncPurchasedBoards(getActivity());
                        onAuthComplete();
                        break;
                    // Unauthorized or unprocessable: give up
                    case 401:
                    case 422:
                        onAuthFailure();
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });
    }

    /**
     * Close the activity.
     */
    private void onAuthFailure() {
        getActivity().finish();
    }

    private void onAuthComplete() {
        // Complete: Proceed to explore mode
        Intent intent = new Intent(getActivity(), ExploreActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

}
