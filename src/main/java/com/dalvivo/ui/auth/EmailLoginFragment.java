/*
 * Email and password sign-in screen. The login button passes the typed credentials to the
 * authenticator inherited from LoginFragment, and cancel pops the fragment back stack. The
 * authentication callbacks show the progress bar while a request runs, hide it when the request
 * ends and then hand off to the base class.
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

public class EmailLoginFragment extends LoginFragment
    implements View.OnClickListener {

  private LoginActivity activity;
  private Button cancelButton;
  private Button loginButton;
  private EditText emailView;
  private EditText passwordView;
  private ProgressBar progressIndicator;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_email_login, container, false);

    // The cast assumes this fragment is attached only to a LoginActivity.
    activity = (LoginActivity) getActivity();

    cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
    loginButton = (Button) rootView.findViewById(R.id.button_login);
    progressIndicator = (ProgressBar) rootView.findViewById(R.id.progress_indicator);

    cancelButton.setOnClickListener(this);
    cancelButton.setOnTouchListener(new DalvivoOnTouchListener());
    loginButton.setOnClickListener(this);
    loginButton.setOnTouchListener(new DalvivoOnTouchListener());

    emailView = (EditText) rootView.findViewById(R.id.edit_email);
    passwordView = (EditText) rootView.findViewById(R.id.edit_password);

    return rootView;
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.button_cancel:
        getFragmentManager().popBackStack();
        break;
      case R.id.button_login: {
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();
        // The text is passed as typed, even if empty. The tracker event below is sent once the
        // call returns, whatever the outcome of the login.
        authenticator.loginDalvivo(email, password);

        DalvivoTracker.getInstance().sendEvent(trackerCategory, DalvivoTracker.ACTION_SIGN_IN, DalvivoTracker.LABEL_EMAIL, 1L);
        break;
      }
    }
  }

  @Override
  public void onDestroyView() {
    // Listeners are detached before super tears the view down, so the buttons keep no reference to
    // this fragment.
    cancelButton.setOnClickListener(null);
    cancelButton.setOnTouchListener(null);
    loginButton.setOnClickListener(null);
    loginButton.setOnTouchListener(null);
    emailView = null;
    passwordView = null;
    cancelButton = null;
    loginButton = null;
    activity = null;
    super.onDestroyView();
  }

  @Override
  public void onAuthStart() {
    progressIndicator.setVisibility(View.VISIBLE);
  }

  @Override
  public void onAuthSuccess(String responseBody, Dalvivo.Type authType) {
    // The bar is hidden before the base class handles the result.
    progressIndicator.setVisibility(View.GONE);
    super.onAuthSuccess(responseBody, authType);
  }

  @Override
  public void onAuthError(String errorId) {
    progressIndicator.setVisibility(View.GONE);
    super.onAuthError(errorId);
  }
}
