/*
 * attach adds a new item on each call, so attaching twice to one menu gives two search actions.
 * The item's SearchView is made here and lives as long as that menu item. The listener closes over
 * both the activity and the item, so the submitted query leaves through an explicit intent.
 */
package com.dalvivo.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.dalvivo.ui.SearchActivity;

/**
 * Puts a search action into an activity's options menu. A submitted query opens SearchActivity.
 */
public class Search {

    public static void attach(final Activity activity, Menu menu) {
        final MenuItem item = menu.add(android.R.string.search_go);
        item.setIcon(android.R.drawable.ic_menu_search);
        // IF_ROOM lets the item fall into the overflow on narrow bars, and COLLAPSE_ACTION_VIEW
        // shows the icon until it is tapped, then expands it into the SearchView.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        SearchView searchView = new SearchView(activity);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapses the field before leaving, so the bar shows the plain icon again on
                // return.
                item.collapseActionView();
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.putExtra("com.dalvivo.Search", query);
                activity.startActivity(intent);
                // True marks the submit as handled, so the SearchView does not run its own default
                // search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves each keystroke to the SearchView; nothing happens here until
                // submit.
                return false;
            }
        });
        item.setActionView(searchView);
    }
}
