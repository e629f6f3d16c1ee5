/*
 * Shows search results. It reports activity start and stop to the tracker. When the intent carries
 * a query, it logs a search event, titles the window with the query and places a BoardListFragment
 * holding the query in the container. Without the extra, the container is left empty.
 */
package com.dalvivo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import com.dalvivo.R;
import com.dalvivo.util.DalvivoTracker;

public class SearchActivity extends Activity {
    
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
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        
        // Window features have to be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_fragment_container);
        
        if (getIntent().hasExtra("com.dalvivo.Search")) {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_SEARCH, DalvivoTracker.ACTION_SUBMIT_SEARCH_QUERY, null, 1L);
            String searchQuery = getIntent().getStringExtra("com.dalvivo.Search");
            setTitle(getResources().getString(R.string.search_results_for_f, searchQuery));
            // Construct the BoardListFragment
            Bundle args = new Bundle();
            args.putString("com.dalvivo.Search", searchQuery);
            Fragment newFragment = Fragment.instantiate(this, BoardListFragment.class.getName(), args);
            // Add the fragment to the new FragmentContainer
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // onCreate runs again when the activity is recreated. replace swaps out any fragment
            // already in the container instead of stacking a second one over it.
            ft.replace(R.id.fragment, newFragment);
            ft.commit();        
        }
    }
}
