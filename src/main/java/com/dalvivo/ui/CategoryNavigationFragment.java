/*
 * Builds a category's navigation screen, with a pager of featured boards above a list of
 * subcategories. Once the activity exists, it reads the category id from the arguments, wires up
 * the pager and the list, and starts two loaders in the fragment's LoaderManager: one feeds the
 * pager and one feeds the category list. Loaded categories are filtered before they are swapped
 * into the list adapter, and tapping one opens the explore screen for it. The pager's auto-advance
 * timer starts in onResume and stops in onPause, so it runs only while the fragment is resumed.
 */
package com.dalvivo.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvivo.R;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.CollectionRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.model.Category;
import com.dalvivo.util.Log;

import java.util.Iterator;
import java.util.List;

public class CategoryNavigationFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "CategoryNavigationFragment";

    private String categoryId;

    private CategoryAdapter categoryAdapter;
    private ListView listView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This id drives both loaders, and the value "0" selects the top-level view.
        categoryId = getArguments().getString("com.dalvivo.ParentResourceId");

        categoryAdapter = new CategoryAdapter(getActivity());

        // onCreateView sets listView, and it runs before this method.
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener(this);

        // The category's featured boards above the list; a tap opens the board.
        CategoryBoardPager boardPager = (CategoryBoardPager) getView().findViewById(R.id.category_board_pager);
        boardPager.setCategoryId(categoryId);
        boardPager.setOnItemClickListener(new CategoryBoardPager.OnItemClickListener() {
            @Override
            public void onClick(View view, Board board) {
                board.viewBoard(getActivity());
            }
        });
        // Loader ids 1 and 0 keep the two loads apart within one LoaderManager; restartLoader
        // discards any earlier loader with the same id, so a fresh request is built from the
        // current categoryId.
        getLoaderManager().restartLoader(1, null, boardPager);

        getLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<List<Category>>() {
            @Override
            public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
                Request<Category> categoriesRequest;
                // "0" loads the full category collection and later keeps only entries without a
                // parent; any other id loads just that category's subcategories.
                if (categoryId.equals("0")) {
                    categoriesRequest = new CollectionRequest<Category>(Category.class);
                } else {
                    categoriesRequest = new AssociatedCollectionRequest<Category>(Category.class, "categories", categoryId, "categories");
                }
                return new ModelLoader<Category>(getActivity(), categoriesRequest);
            }

            @Override
            public void onLoadFinished(Loader<List<Category>> loader, List<Category> categories) {
                // The title-bar spinner reflects whether the loader reports that it is still
                // fetching.
                getActivity().setProgressBarIndeterminateVisibility(((ModelLoader) loader).isFetching());

                Iterator<Category> it = categories.iterator();
                // The empty view is hidden as soon as the loaded list has any entry, and this
                // check happens before the filter below runs.
                if (it.hasNext()) {
                    ((ScrollView) getView().findViewById(android.R.id.empty)).setVisibility(View.GONE);
                }

                // Removing through the iterator lets the list shrink while it is being walked;
                // calling remove on the list here would throw ConcurrentModificationException.
                // Example: under "0", a category with a parentId is dropped, and a category with
                // meta is dropped under any id.
                while (it.hasNext()) {
                    Category c = it.next();
                    if (c.meta != null) {
                        // Remove categories that carry meta data.
                        it.remove();
                    } else if (categoryId.equals("0") && c.parentId != null) {
                        // Remove child categories.
                        it.remove();
                    }
                }

                categoryAdapter.swapList(categories);
            }

            @Override
            public void onLoaderReset(Loader<List<Category>> categoryLoader) {
                // Empty
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_navigation, null);

        listView = (ListView) view.findViewById(R.id.category_list);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category category = categoryAdapter.getItem(position);

        Intent categoryIntent = new Intent(getActivity(), ExploreActivity.class);
        // The category is passed as JSON, and the flag marks that the explore screen was opened
        // from here.
        categoryIntent.putExtra("com.dalvivo.extra.Category", category.toJson());
        categoryIntent.putExtra("com.dalvivo.FromLearning", true);
        getActivity().startActivity(categoryIntent);
        // This must follow startActivity so that the left slide replaces the default transition.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((CategoryBoardPager) getView().findViewById(R.id.category_board_pager)).startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((CategoryBoardPager) getView().findViewById(R.id.category_board_pager)).stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the click listener and the list reference, so the destroyed fragment is no longer
        // reached through them.
        listView.setOnItemClickListener(null);
        listView = null;
    }

    private static class CategoryAdapter extends ArrayAdapter<Category> {
        public CategoryAdapter(Context context) {
            // Resource id 0 is never used, because getView inflates its own rows.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows already carry their holder in the tag, so only a null convertView
                // needs a new inflate.
                convertView = newView(getContext());
            }
            bindView(convertView, getItem(position));

            return convertView;
        }

        public View newView(Context context) {
            CategoryHolder holder = new CategoryHolder();
            holder.nameView = (TextView) View.inflate(context, R.layout.view_category_list_item, null);
            // The row layout's root is the TextView itself, so the holder is stored in that view's
            // own tag.
            holder.nameView.setTag(holder);
            return holder.nameView;
        }

        public void bindView(View view, Category item) {
            CategoryHolder holder = (CategoryHolder) view.getTag();
            holder.nameView.setText(item.name);
        }

        public void swapList(List<Category> Categorys) {
            // Clearing and then adding replaces the contents; a null list leaves the adapter
            // empty.
            clear();
            if (Categorys != null) {
                addAll(Categorys);
            }
            Log.v(TAG, "swapList called with " + Categorys.toArray().length);
            notifyDataSetChanged();
        }

        private class CategoryHolder {
            TextView nameView;
        }
    }
}
