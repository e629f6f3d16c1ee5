/*
 * Abstract base for paged list screens, where a subclass supplies the layout, the request and the
 * current item count. onCreateView finds the ListView and its empty view and attaches a loading
 * footer. onScroll forwards each event to an optional listener and, near the end of the list,
 * advances pageNumber and restarts loader 0. onCreateLoader then builds a ModelLoader for that
 * page. The footer is removed when a load finishes and added back when the loader resets.
 */
package com.dalvivo.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalvivo.R;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Model;
import com.dalvivo.util.Log;
import com.dalvivo.util.Util;

import java.util.List;

public abstract class ListViewFragment<T extends Model> extends DalvivoFragment
        implements LoaderManager.LoaderCallbacks<List<T>>, AbsListView.OnScrollListener {

    private static final String TAG = "ListViewFragment";

    private AbsListView.OnScrollListener scrollListener;
    private boolean enableInfiniteScroll = true;
    /**
     * Offset of the page last requested, set to 10 times the page number that was current before
     * advancing.
     */
    private int currentOffset;
    private int pageNumber = 0;

    private View loadingFooter;
    private ListView listView;

    protected ListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater anInflater, ViewGroup aContainer, Bundle savedInstanceState) {
        // get the parent view and the ListView
        View view = onCreateGenericView(anInflater, aContainer, savedInstanceState);
        // The generic view has to contain the platform list and empty ids, or the calls below
        // throw.
        listView = (ListView) view.findViewById(android.R.id.list);

        // assign the emptyView of the ListView
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        // The list is passed as parent so layout params resolve, with false so that addFooterView
        // does the attaching.
        loadingFooter = anInflater.inflate(R.layout.view_profile_loading_footer, listView, false);
        listView.addFooterView(loadingFooter);

        // On the profile screen the empty view is pushed below the profile header, 306dp converted
        // to pixels. At a density of 2.0 this is 612px.
        if (getActivity() instanceof ProfileActivity) {
            // add padding at the top -- 306dp, the height of the header
            View emtpyView = view.findViewById(android.R.id.empty);
            float scale = this.getResources().getDisplayMetrics().density;
            int profileHeaderHeightInHeight = 306;
            int dpAsPixels = (int) Util.dpToPix(profileHeaderHeightInHeight, getActivity().getApplicationContext());
            Log.v(TAG, "dpAsPixels = "+dpAsPixels+" scale = " + scale + " profileHeaderHeightInHeight = " + profileHeaderHeightInHeight);
            emtpyView.setPadding(0, dpAsPixels, 0, 0);

        }

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView()...");
        super.onDestroyView();
     }

    @Override
    public Loader<List<T>> onCreateLoader(int aLoaderId, Bundle args) {
        // The object type for the ModelLoader Request<T> must be the same as that
        // of the ListViewFragment subclass.
        return new ModelLoader<T>(getActivity(), onCreateRequest(), pageNumber);
    }

    public abstract Request<T> onCreateRequest();

    public abstract View onCreateGenericView(LayoutInflater anInflater, ViewGroup aContainer, Bundle savedInstanceState);

    public abstract int getItemCount();

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        // Hides the loading footer once data has arrived. onLoaderReset adds it back.
        listView.removeFooterView(loadingFooter);
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        listView.addFooterView(loadingFooter);
    }


    /** OnScrollListener methods **/


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            // The external listener is told first, then the infinite-scroll check runs.
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        // getItemCount() / 10 is integer division, so round changes nothing and 25 items gives
        // page 2. With 20 items and page 0, scrolling within 3 rows of the end sets the offset to
        // 0 and the page to 2 and reloads. The check then stays false until the count reaches 30.
        if ( enableInfiniteScroll &&  (firstVisibleItem + visibleItemCount >= totalItemCount - 3)    // Last 3 items of our total ListView
                && (currentOffset < getItemCount())                                                   // We haven't reached the local limit
                && (pageNumber != Math.round(getItemCount() / 10))                                    // We didn't already trigger it
                ) {

            currentOffset = pageNumber * 10;
            pageNumber = Math.round(getItemCount() / 10);
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

    public void setEnableInfiniteScroll(boolean enableInfiniteScroll) {
        this.enableInfiniteScroll = enableInfiniteScroll;
    }
}
