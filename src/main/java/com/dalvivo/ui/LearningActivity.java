/*
 * Opens one Learning's content in a WebViewFragment. onCreate parses the Learning from a JSON
 * extra and, on first creation only, puts a fragment for its content URL into the container. Start
 * and stop are reported to the tracker, and finish closes without an exit animation.
 */
package com.dalvivo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.dalvivo.R;
import com.dalvivo.model.Learning;
import com.dalvivo.model.Model;
import com.dalvivo.util.DalvivoTracker;

public class LearningActivity extends Activity {
  
  @Override
  protected void onStart() {
    super.onStart();
    DalvivoTracker.getInstance().activityStart(this);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    DalvivoTracker.getInstance().activityStop(this);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before content is set, so this comes ahead of
    // setContentView.
    requestWindowFeature(Window.FEATURE_PROGRESS);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_container);

    Learning learning = null;

    if (getIntent().hasExtra("com.dalvivo.Learning")) {
      String json = getIntent().getStringExtra("com.dalvivo.Learning");
      learning = Model.fromJson(json, Learning.class);
    }
    
    // After recreation the fragment manager restores the fragment itself, so it is added only when
    // there is no saved state. Without the extra, the container stays empty.
    if (savedInstanceState == null && learning != null) {
      Bundle args = new Bundle();
      args.putString("url", learning.getContentUrl());
      Fragment fragment = Fragment.instantiate(this, WebViewFragment.class.getName(), args);
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      
      fragmentTransaction.replace(R.id.fragment, fragment);
      fragmentTransaction.commit();
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Passing 0 for both animations suppresses the exit transition that normally plays after
    // finish.
    overridePendingTransition(0,0); // no animation
  }
}
