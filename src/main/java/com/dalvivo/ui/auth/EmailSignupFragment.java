/*
 * Account creation screen taking full name, email and password. The create button passes the three
 * fields to the inherited authenticator and records a sign-up event, and cancel pops the back
 * stack. The authentication callbacks show the progress bar while a request runs, hide it when the
 * request ends and then defer to LoginFragment.
 */
package com.dalvivo.ui.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.ui.DalvivoOnTouchListener;
import com.dalvivo.util.DalvivoTracker;

public class EmailSignupFragment extends LoginFragment
    implements View.OnClickListener {

  private LoginActivity activity;
  private Button cancelButton;
  private Button createAccountButton;
  private EditText emailView;
  private EditText fullNameView;
  private EditText passwordView;
  private ProgressBar progressIndicator;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_email_signup, container, false);

    cancelButton = (Button) view.findViewById(R.id.button_cancel);
    createAccountButton = (Button) view.findViewById(R.id.button_create_account);
    // The cast assumes the host activity is a LoginActivity.
    activity = (LoginActivity) getActivity();

    cancelButton.setOnClickListener(this);
    cancelButton.setOnTouchListener(new DalvivoOnTouchListener());
    createAccountButton.setOnClickListener(this);
    createAccountButton.setOnTouchListener(new DalvivoOnTouchListener());

    progressIndicator = (ProgressBar) view.findViewById(R.id.progress_indicator);
    fullNameView = (EditText) view.findViewById(R.id.edit_fullname);
    emailView = (EditText) view.findViewById(R.id.edit_email);
    passwordView = (EditText) view.findViewById(R.id.edit_password);

    return view;
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.button_cancel:
      getFragmentManager().popBackStack();
      break;
    case R.id.button_create_account: {

      String fullName = fullNameView.getText().toString();
      String email = emailView.getText().toString();
      String password = passwordView.getText().toString();
      // The fields are read as typed, even if empty, and the tracker event is sent once this call
      // returns, before any result is known.
      authenticator.signupDalvivo(fullName, email, password);

      DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_SIGN_UP, DalvivoTracker.LABEL_EMAIL, 1L);
      break;
    }
    }
  }

  @Override
  public void onDestroyView() {
    // Detaches the click and touch listeners before super destroys the view hierarchy.
    cancelButton.setOnClickListener(null);
    cancelButton.setOnTouchListener(null);
    createAccountButton.setOnClickListener(null);
    createAccountButton.setOnTouchListener(null);
    emailView = null;
    passwordView = null;
    cancelButton = null;
    createAccountButton = null;
    activity = null;
    super.onDestroyView();
  }

  @Override
  public void onAuthStart() {
    // Shown when authentication begins and hidden again by both the success and error callbacks.
    progressIndicator.setVisibility(View.VISIBLE);
  }

  @Override
  public void onAuthSuccess(String responseBody, Dalvivo.Type authType) {
    progressIndicator.setVisibility(View.GONE);
    super.onAuthSuccess(responseBody, authType);
  }

  @Override
  public void onAuthError(String errorId) {
    progressIndicator.setVisibility(View.GONE);
    // The base class handles the error after the progress bar is hidden.
    super.onAuthError(errorId);
  }
}
