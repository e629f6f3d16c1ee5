/*
 * Collects a full name and an email to finish a signup that began with Twitter. onCreate reads the
 * Twitter username, user id and token from the arguments once, and onCreateView points both
 * buttons at this fragment's onClick, which tells them apart by view id. Cancel hands control back
 * to the host LoginActivity, while create account passes the typed fields and the stored Twitter
 * values to the inherited authenticator.
 */
package com.dalvivo.ui.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalvivo.R;
import com.dalvivo.util.Authenticator;
import com.twitter.sdk.android.core.TwitterAuthToken;

/**
 * Collects full name and email to finish a Twitter signup. The arguments must hold Authenticator's
 * TWITTER_USERNAME_KEY, TWITTER_USERID_KEY and a parcelable TWITTER_TOKEN_KEY.
 */
public class TwitterCreateFragment
        extends LoginFragment
        implements View.OnClickListener {

    private String twitterUsername;
    private String twitterUserId;
    private TwitterAuthToken twitterAuthToken;

    private Button cancelButton;
    private Button createAccountButton;

    private EditText fullNameView;
    private EditText emailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        twitterUsername = getArguments().getString(Authenticator.TWITTER_USERNAME_KEY);
        twitterUserId = getArguments().getString(Authenticator.TWITTER_USERID_KEY);
        // The token is read as a Parcelable, so the caller must store it with putParcelable under
        // the same key.
        twitterAuthToken = getArguments().getParcelable(Authenticator.TWITTER_TOKEN_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_twitter_create, container, false);

        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        createAccountButton = (Button) view.findViewById(R.id.button_create_account);
        cancelButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);

        fullNameView = (EditText) view.findViewById(R.id.edit_fullname);
        emailView = (EditText) view.findViewById(R.id.edit_email);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The host activity must be a LoginActivity, or this cast throws on any click.
        final LoginActivity activity = (LoginActivity) getActivity();

        switch (view.getId()) {
            case R.id.button_cancel:
                activity.handleLoginCancel();
                break;
            case R.id.button_create_account:
                // The fields are sent exactly as typed; an empty field arrives as an empty string,
                // not null.
                String fullName = fullNameView.getText().toString();
                String email = emailView.getText().toString();

                authenticator.finishSignupTwitter(fullName, email, twitterUsername, twitterUserId, twitterAuthToken);

                break;
        }
    }

}
