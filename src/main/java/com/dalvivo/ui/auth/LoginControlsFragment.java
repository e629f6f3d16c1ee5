/*
 * Shows the Facebook, Twitter and email buttons with a toggle, and sends each click to the signup
 * or the login handler according to signupMode. A click records authType, and LoginActivity reads
 * it in onActivityResult to decide where a result goes: for Twitter it comes back through this
 * fragment to the Twitter button, whose callback passes the active session's token to the
 * inherited authenticator. Email clicks ask LoginActivity to push a form fragment. The toggle
 * flips the mode and fades every label to its new text. The hidden flag is saved with the state so
 * a recreated fragment hides itself again.
 */
package com.dalvivo.ui.auth;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.dalvivo.R;
import com.dalvivo.ui.DalvivoOnTouchListener;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * Provides the authentication buttons
 */
public class LoginControlsFragment extends LoginFragment implements View.OnClickListener {

    private static final String TAG = LoginControlsFragment.class.getSimpleName();

    /**
     * Stays Unknown until a button is clicked; LoginActivity forwards results only for Twitter and
     * Facebook, so Unknown and Email route nothing.
     */
    public static enum LoginType { Unknown, Email, Facebook, Twitter }

    /**
     * Key for the saved hidden flag, written in onSaveInstanceState and read in onCreate.
     */
    private static final String HIDDEN = "hidden";

    /**
     * onClick compares signupMode only against MODE_SIGNUP, so any other value acts as login mode.
     */
    private static final int MODE_LOGIN = 1;
    private static final int MODE_SIGNUP = 2;

    private Button facebookButton;
    private TwitterLoginButton twitterButton;
    private Button emailButton;
    private Button toggleButton;
    private TextView lableLoginToggle;
    private TextView lableWhySignup;

    /**
     * Reset to Unknown in each onCreate, so a recreated fragment routes no results until a button
     * is clicked again.
     */
    private LoginType authType;
    /**
     * Set to signup in onCreateView and changed only by the toggle through setModeSignup and
     * setModeLogin.
     */
    private int signupMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stay hidden if we were hidden when the state was saved
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(HIDDEN, false)) {
            // A hidden fragment here means LoginActivity's replaceFragment had hidden it under a
            // pushed form; hiding again keeps it from showing over that form.
            getFragmentManager().beginTransaction().hide(this).commit();
        }
        // Set after the saved state is read, so a pending result from before recreation finds
        // Unknown and LoginActivity drops it.
        authType = LoginType.Unknown;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isHidden is true after LoginActivity's replaceFragment hid this fragment; onCreate reads
        // the value back.
        outState.putBoolean(HIDDEN, isHidden());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_controls, container, false);

        // Each new view starts in signup mode, even if the toggle had switched to login before the
        // view was destroyed.
        signupMode = MODE_SIGNUP;

        facebookButton = (Button) v.findViewById(R.id.button_facebook);
        twitterButton = (TwitterLoginButton) v.findViewById(R.id.button_twitter);
        emailButton = (Button) v.findViewById(R.id.button_email);
        toggleButton = (Button) v.findViewById(R.id.button_login_toggle);
        lableWhySignup = (TextView) v.findViewById(R.id.label_why_signup);
        lableLoginToggle = (TextView) v.findViewById(R.id.label_login_toggle);

        facebookButton.setOnClickListener(this);
        facebookButton.setOnTouchListener(new DalvivoOnTouchListener());

        // Restyle the Twitter button to match the other buttons
        twitterButton.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_rounded_corner_outlined));
        twitterButton.setText("Twitter signup");
        twitterButton.setTypeface(null, Typeface.NORMAL);
        twitterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        twitterButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        twitterButton.setOnTouchListener(new DalvivoOnTouchListener());
        // Sends Twitter taps to onClick as well, where authType is set to Twitter so LoginActivity
        // will forward the OAuth result here.
        twitterButton.setOnClickListener(this);
        // Fires once the OAuth result passed in through onActivityResult has completed the Twitter
        // login.
        twitterButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result) {
                // Hand the active session's token and user to the authenticator
                final TwitterSession session = Twitter.getSessionManager().getActiveSession();
                final TwitterAuthToken authToken = session.getAuthToken();
                // The numeric Twitter user id is passed as a string, for example 12345 becomes
                // "12345".
                final String twitterUserId = String.valueOf(session.getUserId());
                final String twitterUsername = session.getUserName();
                authenticator.onTwitterAuthToken(authToken, twitterUserId, twitterUsername);
            }
            @Override
            public void failure(TwitterException e) {
                // Only logged: no toast is shown and authType stays Twitter.
                Log.e(TAG, "Twitter login failure:\n" + e.getLocalizedMessage()
                        + "\n" + e.getCause());
            }
        });

        emailButton.setOnClickListener(this);
        emailButton.setOnTouchListener(new DalvivoOnTouchListener());
        toggleButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity calls this only while authType is Twitter; the button completes the login
        // and then calls the callback set in onCreateView.
        twitterButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The same button ids reach both handlers; only the mode decides whether a tap signs up or
        // logs in.
        if (signupMode == MODE_SIGNUP) {
            onSignupClick(v);
        } else {
            onLoginClick(v);
        }
    }

    /**
     * Read by LoginActivity.onActivityResult to choose between the Twitter button and the active
     * Facebook session.
     */
    public LoginType getAuthType() { return authType; }

    private void onLoginClick(View v) {
        // The cast assumes this fragment sits in LoginActivity, whose push methods the email case
        // calls.
        LoginActivity activity = ((LoginActivity) getActivity());
        switch (v.getId()) {
            case R.id.button_facebook:
                authType = LoginType.Facebook;
                authenticator.loginFacebook(getActivity());
                // Records a sign-in event in the category chosen in LoginFragment from the
                // launching intent, with a value of 1.
                DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_SIGN_IN, DalvivoTracker.LABEL_FACEBOOK, 1l);
                break;
            case R.id.button_twitter:
                authType = LoginType.Twitter;
                // NOTE: Twitter OAuth result arrives via the button callback and onActivityResult
                authenticator.loginTwitter();
                DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_SIGN_IN, DalvivoTracker.LABEL_TWITTER, 1l);
                break;
            case R.id.button_email:
                authType = LoginType.Email;
                // LoginActivity hides this fragment and pushes the form under the login_stack
                // entry, so cancelling pops back here.
                activity.pushEmailLoginFragment();
                break;
            case R.id.button_login_toggle:
                // Toggle between login/create modes.
                setModeSignup();
                break;
            default:
                break;
        }
    }

    /**
     * Handle user clicking one of the buttons in signup mode.
     */
    private void onSignupClick(View v) {
        LoginActivity activity = ((LoginActivity) getActivity());
        switch (v.getId()) {
            // New user
            case R.id.button_facebook:
                authType = LoginType.Facebook;
                authenticator.signupFacebook(getActivity());
                // Same event pattern as login, but under the sign-up action.
                DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_SIGN_UP, DalvivoTracker.LABEL_FACEBOOK, 1l);
                break;
            case R.id.button_twitter:
                authType = LoginType.Twitter;
                // NOTE: Twitter OAuth result arrives via the button callback and onActivityResult
                authenticator.signupTwitter();
                DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_SIGN_UP, DalvivoTracker.LABEL_TWITTER, 1l);
                break;
            case R.id.button_email:
                authType = LoginType.Email;
                activity.pushEmailSignupFragment();
                break;
            case R.id.button_login_toggle:
                // Toggle between login/create modes.
                setModeLogin();
                break;
            default:
                break;
        }
    }

    /**
     * Switch UI to display signup text.
     */
    private void setModeSignup() {
        // The mode changes at once while the labels change about 100 ms later, after each fade-out
        // ends.
        signupMode = MODE_SIGNUP;
        animateText(facebookButton, R.string.button_facebook_signup);
        animateText(twitterButton, R.string.button_twitter_signup);
        animateText(emailButton, R.string.button_email_signup);
        animateText(toggleButton, R.string.button_login_instead);
        animateText(lableLoginToggle, R.string.hint_login_instead);
        animateText(lableWhySignup, R.string.hint_why_signup);

    }

    /**
     * Switch UI to display login text.
     */
    private void setModeLogin() {
        signupMode = MODE_LOGIN;
        animateText(facebookButton, R.string.button_facebook_login);
        animateText(twitterButton, R.string.button_twitter_login);
        animateText(emailButton, R.string.button_email_login);
        animateText(toggleButton, R.string.button_signup_instead);
        animateText(lableLoginToggle, R.string.hint_signup_instead);
        animateText(lableWhySignup, R.string.hint_why_login);
    }

    /**
     * Animate button text change.
     */
    private void animateText(final TextView view, final int stringResourceId) {
        // The first color is kept in the view's tag, so a tap during a fade restores it and not the
        // faded one.
        if (view.getTag() == null) view.setTag(view.getCurrentTextColor());
        // The tag holds the first color seen, so every later fade starts from and returns to it.
        final Integer colorFrom = (Integer) view.getTag();
        // Keeps the red, green and blue bits and sets alpha to 0x22; for example 0xFF333333 fades
        // to 0x22333333, about 13 percent opaque.
        final Integer colorTo = (colorFrom & 0x00FFFFFF) | 0x22000000;

        // The color update listener to update the views color
        final ValueAnimator.AnimatorUpdateListener fadeListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // One listener serves both the fade-out and the fade-in, setting each interpolated
                // color on the view.
                view.setTextColor((Integer) animator.getAnimatedValue());
            }
        };

        // ArgbEvaluator blends each channel, alpha included, over 100 ms with an accelerating
        // curve.
        final ValueAnimator fadeOut = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        fadeOut.setDuration(100);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.addUpdateListener(fadeListener);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator a) {}
            // The text is swapped only at the end of the fade-out, while the color is faint, and
            // the fade-in then restores the stored color over another 100 ms.
            @Override public void onAnimationEnd(Animator a) {
                view.setText(stringResourceId);
                final ValueAnimator fadeIn = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
                fadeIn.setDuration(100);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.addUpdateListener(fadeListener);
                fadeIn.start();
            }
            // A cancelled fade-out does nothing here, so the text is not swapped.
            @Override public void onAnimationCancel(Animator a) {}
            @Override public void onAnimationRepeat(Animator a) {}
        });

        fadeOut.start();
    }

}
