package com.dalvivo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.dalvivo.R;
import com.dalvivo.util.DalvivoTracker;

/**
 * Lists the curators of the board whose id comes in the launch intent.
 */
public class CuratorListActivity extends Activity {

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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // On recreation the fragment manager restores the list, so it is only added on a first
        // launch.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("com.dalvivo.ParentResourceName", "boards");
            args.putString("com.dalvivo.ParentResourceId", getIntent().getStringExtra("com.dalvivo.extra.BoardId"));
            args.putString("com.dalvivo.ResourceName", "collaborators");
            Fragment fragment = Fragment.instantiate(this, UserListFragment.class.getName(), args);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, fragment);
            ft.commit();
        }
    }
}
