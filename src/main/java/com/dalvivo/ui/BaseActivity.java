/*
 * Wraps whatever the subclass shows in a navigation drawer and drives navigation from it. onCreate
 * moves the window's current content into the container of an inflated DrawerLayout. It then
 * builds the drawer menu from a profile entry, a featured entry and the top-level categories read
 * from a raw JSON resource. Finally it starts a loader that refetches the current user's profile,
 * which onLoadFinished uses to fill the drawer header. Drawer clicks map list positions to
 * activities through NAV_MENU_OFFSET, which getCategoryPosition also uses, so menu order, header
 * and offset must stay in step.
 */
package com.dalvivo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.data.ElementRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Category;
import com.dalvivo.model.User;
import com.dalvivo.ui.auth.LoginActivity;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.JSONResourceReader;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses inherit the drawer setup from onCreate and receive the single-user loader results
 * through the LoaderCallbacks methods below.
 */
public class BaseActivity extends Activity implements
        LoaderManager.LoaderCallbacks<List<User>> {
    private static final String TAG = "BaseActivity";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * mDrawerTitle and mTitle both start as the activity title; the drawer listener shows
     * mDrawerTitle while open and restores mTitle on close.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    /**
     * Loader ids reserved by this class; subclasses using getLoaderManager should pick other ids
     * so restartLoader here does not replace their loaders.
     */
    public final static int RESERVED_USER_LOADER_ID = 100;
    public final static int RESERVED_TOPCATEGORY_LOADER_ID = 101;
    
    private TextView mUserName;
    private CircularImageView mUserAvatarView;
    /**
     * Built in onCreate with only the App Indexing API; this class never connects it.
     */
    protected GoogleApiClient mClient;
    
    /**
     * List position of the first category: 0 is the header view, 1 the profile entry, 2 the
     * featured entry, so categories start at 3.
     */
    public static final int NAV_MENU_OFFSET = 3;
    protected static final Uri EMPTY_WEB_URL = Uri.parse("");

    protected User currentUser;
    protected String userId;
    private List<String> navDrawerMenu;
    /**
     * Filled from R.raw.top_level_categories in setupNavigationDrawer; its order fixes the menu
     * order and the position-to-category mapping in selectItem.
     */
    private Category[] topLevelCategories;

    /**
     * When true, selectItem only closes the drawer and starts no activity and sends no click
     * event.
     */
    protected boolean isDrawerItemCurrent = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * mDrawerLayout: decor + container + content mDrawerList: navigation
         * drawer view
         */
        DrawerLayout mDrawerDecor = (DrawerLayout) ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.view_navdrawer_decor, null);

        // Add Content to the ViewGroup mContainer
        // contentView: the contentView which is set in onCreate
        mDrawerLayout = mDrawerDecor;
        // The decor view's first child is detached and re-added inside the drawer's container, so
        // the existing content becomes the drawer's main pane.
        ViewGroup mDecor = (ViewGroup) getWindow().getDecorView();
        View mContentView = mDecor.getChildAt(0);
        mDecor.removeView(mContentView);
        FrameLayout mContainer = (FrameLayout) mDrawerDecor
                .findViewById(R.id.container);
        mContainer.addView(mContentView);

        // The drawer must be attached to the decor before setupNavigationDrawer, because
        // findViewById there searches the window's view tree for left_drawer.
        mDecor.addView(mDrawerLayout);

        setupNavigationDrawer();
        setupNavInfo();

        mClient = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.APP_INDEX_API).build();
    }

    /**
     * Expects mDrawerLayout to be attached already. It reads the category resource before
     * buildNavMenu needs it, adds the header before the adapter, and builds the toggle that
     * onPostCreate and onOptionsItemSelected later use.
     */
    protected void setupNavigationDrawer() {

        mTitle = mDrawerTitle = getTitle();

        JSONResourceReader reader = new JSONResourceReader(getResources(),
                R.raw.top_level_categories);
        // Gson maps the JSON array to Category objects; only each name is used for menu text and
        // matching.
        topLevelCategories = reader.constructUsingGson(Category[].class);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set up Navigation Drawer Menu
        buildNavMenu();

        // Guests get a header without the user_name view, which configDrawerUserInfo relies on to
        // skip filling it.
        View navHeader;
        // Guests get their own header
        if (Dalvivo.getCurrentUser() != null
                && "guest".equals(Dalvivo.getCurrentUser().membershipStatus)) {
            navHeader = getLayoutInflater().inflate(
                    R.layout.view_navigation_drawer_guest_header, null);
        } else {
            navHeader = getLayoutInflater().inflate(
                    R.layout.view_navigation_drawer_header, null);
        }
        // The header takes list position 0, shifting every adapter item by one in click positions.
        mDrawerList.addHeaderView(navHeader);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set the adapter for the list view
        mDrawerList.setAdapter(new NavigationDrawerMenuAdapter(
                getApplicationContext(), navDrawerMenu));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Top padding equal to the status bar height keeps the first rows from drawing under it.
        mDrawerList.setPadding(0, getStatusBarHeight(), 0, 0);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /*
                                         * nav drawer image to replace 'Up'
                                         * caret
                                         */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // An offset of exactly 1 means the drawer is fully open; partial slides send
                // nothing.
                if (slideOffset == 1) {
                    DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_DRAWER,
                            DalvivoTracker.ACTION_SWIPED_LEFT,
                            DalvivoTracker.LABEL_VIEWED, 1L);
                }
            }
        };
        // Routes open, close and slide callbacks to the toggle, which updates the title and sends
        // the open event.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // initially close the menu
        mDrawerLayout.closeDrawer(mDrawerList);

        // Set up ActionBar drawer toggle
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Item order must match selectItem: profile or guest entry first, featured second, then each
     * category in resource order.
     */
    private void buildNavMenu() {
        navDrawerMenu = new ArrayList<String>();
        String status = Dalvivo.getCurrentUser().membershipStatus;

        if (Dalvivo.getCurrentUser() != null && "guest".equals(status)) {
            navDrawerMenu
                    .add(getString(R.string.drawer_guest_profile_menu));
        } else {
            navDrawerMenu.add(getString(R.string.drawer_my_profile_menu));
        }
        navDrawerMenu.add(getString(R.string.drawer_featured_menu));

        // Add Top level categories to navigation drawer
        for (int i = 0; i < topLevelCategories.length; i++) {
            navDrawerMenu.add(topLevelCategories[i].name);
        }
    }

    /**
     * Asks the platform "android" package for its status_bar_height dimen; getIdentifier returns 0
     * when it is absent, so the result stays 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Dalvivo.getCurrentUser() is dereferenced here and in buildNavMenu, so it must be non-null
     * by the time onCreate runs.
     */
    private void setupNavInfo() {
        // Caches the current user and id, then restarts the user loader so a fresh profile is
        // fetched each time onCreate runs.
        Dalvivo.getInstance();
        currentUser = Dalvivo.getCurrentUser();
        this.userId = Dalvivo.getCurrentUser().getId();

        // Get current user
        LoaderManager mgr = getLoaderManager();
        // restartLoader discards any previous loader with this id, so onCreateLoader always builds
        // a new request.
        mgr.restartLoader(RESERVED_USER_LOADER_ID, null, this);
    }

    /**
     * Reads the views from the header inflated in setupNavigationDrawer and fills name, avatar and
     * cover photo from currentUser, each image loader showing R.drawable.placeholder.
     */
    private void configDrawerUserInfo() {
        mUserName = (TextView) findViewById(R.id.user_name);
        
        if (mUserName != null) { // Test for guest
            mUserName.setText(currentUser.name);
    
            mUserAvatarView = (CircularImageView) findViewById(R.id.user_avatar);
            ImageLoader imageLoader = new ImageLoader(this,
                    R.drawable.placeholder);
            imageLoader.get(currentUser.imageUrl(), mUserAvatarView);
    
            ImageView mCoverPhotoView = (ImageView) findViewById(R.id.user_cover_photo);
            ImageLoader coverPhotoLoader = new ImageLoader(this,
                    R.drawable.placeholder);
            coverPhotoLoader.get(currentUser.coverPhotoUrl, mCoverPhotoView);
        }
    }

    /**
     * The toggle consumes taps on the home icon to open or close the drawer; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_DRAWER, DalvivoTracker.ACTION_LOGO_CLICK,
                    DalvivoTracker.LABEL_VIEWED, 1L);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The click listener for ListView in the navigation drawer
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            selectItem(position);
        }
    }

    /**
     * Syncing here, after onRestoreInstanceState, makes the drawer icon match whether the drawer
     * was restored open or closed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Requests the current user by id with the "profile" field added and force-fetch set; with a
     * null id it returns null, and no request is built.
     */
    @Override
    public Loader<List<User>> onCreateLoader(int id, Bundle bundle) {
        ModelLoader<User> loader;
        
        if (currentUser.getId() != null) {
            Log.v(TAG, "loaderId = currentUser.getId() = " + currentUser.getId() + " loaderId = " + id);
            Request<User> userRequest = new ElementRequest<User>(User.class,
                    currentUser.getId());
            userRequest.addField("profile");
            loader = new ModelLoader<User>(this, userRequest);
            loader.setForceFetch(true);
        } else {
            loader = null;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<User>> resultLoader,
            List<User> result) {

        // An empty result ends quietly, while a null list or more than one user is logged as an
        // error; only exactly one user updates the screen.
        if (result != null && result.size() == 0) {
            return;
        }

        if (result == null || result.size() != 1) {
            Log.e(TAG,
                    "UserId = " + currentUser.getId()
                            + " returns invalid user(s) list from server.");
            return;
        } else {
            // The loaded user replaces currentUser, then the options menu is rebuilt; the header
            // is filled only when the stored user is not a guest.
            currentUser = result.get(0);
            invalidateOptionsMenu();

            if (!Dalvivo.getCurrentUser().membershipStatus.equals("guest")) {
                configDrawerUserInfo();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<User>> loader) {

    }

    /**
     * Storing the title in mTitle lets onDrawerClosed restore it after the drawer showed
     * mDrawerTitle.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * Get the navigation drawer position of a top level category, or -1 if
     * it is not one of them
     */
    protected int getCategoryPosition(Category category) {

        // Matches by name and adds NAV_MENU_OFFSET, so the second category gives 1 + 3 = 4, the
        // position selectItem maps back to topLevelCategories[1].
        for (int i = 0; i < topLevelCategories.length; i++) {
            if (topLevelCategories[i].name.equals(category.name)) {
                return i + NAV_MENU_OFFSET;
            }
        }
        // -1 marks a category that is not top-level.
        return -1;
    }

    /**
     * Handles a click on a navigation drawer item
     */
    protected void selectItem(int position) {
        // update selected item here
        mDrawerList.setItemChecked(position, false);
        // close drawer
        mDrawerLayout.closeDrawer(mDrawerList);

        // The drawer always closes and the item is unchecked first; navigation and the click event
        // happen only when isDrawerItemCurrent is false.
        if (!isDrawerItemCurrent) {
            String eventLabel = null;

            // Position 0 is the header: nothing starts, and the click event below is sent with a
            // null label.
            if (position == 0) {

            } else if (position == 1) {
                eventLabel = DalvivoTracker.LABEL_PROFILE;

                // Re-reads the stored user rather than the loaded one, so the choice below follows
                // its membershipStatus.
                currentUser = Dalvivo.getCurrentUser();

                Intent intent;

                String status = currentUser.membershipStatus;
                // Guests go to LoginActivity with their status as auth type; members go to their
                // own ProfileActivity by id.
                if (status.equals("guest")) {
                    intent = new Intent(getApplicationContext(),
                            LoginActivity.class);
                    intent.putExtra("com.dalvivo.authType", status);
                } else {
                    intent = new Intent(getApplicationContext(),
                            ProfileActivity.class);
                    intent.putExtra("com.dalvivo.extra.UserId", currentUser.id);
                }

                startActivity(intent);

            } else if (position == 2) {
                eventLabel = DalvivoTracker.LABEL_FEATURED;

                // Sends a search-bar event before opening ExploreActivity with no category.
                DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_SEARCH,
                        DalvivoTracker.ACTION_ACTIVATE_SEARCH_BAR, null,
                        1L);
                Intent intent = new Intent(this,
                        ExploreActivity.class);
                startActivity(intent);
            } else if (position > 2) {
                // Top categories
                Category category = topLevelCategories[position - NAV_MENU_OFFSET];

                // Categories map as position minus NAV_MENU_OFFSET: position 3 opens
                // topLevelCategories[0]; the category name becomes the event label.
                eventLabel = category.name;

                Intent intent = new Intent(this, ExploreActivity.class);
                intent.putExtra("com.dalvivo.extra.Category", category.toJson());
                intent.putExtra("com.dalvivo.FromLearning", true);
                startActivity(intent);
            }
            // One drawer click event per navigation, labelled with whichever branch ran.
            DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_DRAWER,
                    DalvivoTracker.ACTION_CLICKED, eventLabel, 1L);
            // Zero animation resources suppress the transition animation for the activity just
            // started.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Shows one text row per menu string; adapter indices exclude the header, so index 1 here is
     * the featured entry.
     */
    private static class NavigationDrawerMenuAdapter extends BaseAdapter {
        private Context context;
        private List<String> items = new ArrayList<String>();

        public NavigationDrawerMenuAdapter(
                Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Count equals the menu list size.
         */
        public int getCount() {
            return items.size();
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is given and caches its text and divider views
         * in a ViewHolder tag, so recycled rows skip findViewById.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = new ViewHolder();

            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.drawer_list_item, viewGroup, false);
                viewHolder.text = (TextView) view.findViewById(R.id.menu_text);
                viewHolder.divider = view.findViewById(R.id.divider);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The divider of the second item is grey, the others white
            if (i == 1) {
                // Each row's divider is set every time because recycled views may carry the other
                // colour; only the featured entry (index 1) gets light grey.
                viewHolder.divider.setBackgroundColor(Color.LTGRAY);
            } else {
                viewHolder.divider.setBackgroundColor(Color.WHITE);
            }

            // Set Text for drawer item
            viewHolder.text.setText(items.get(i));

            return view;
        }

        /**
         * Holds the looked-up views of one row, stored as that row's tag.
         */
        private static class ViewHolder {
            public TextView text;
            public View divider;
        }
    }
}
