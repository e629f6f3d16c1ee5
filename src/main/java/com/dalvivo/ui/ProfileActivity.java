/*
 * Shows one user's profile: the user comes from the launching intent, or is the signed-in user
 * when the intent names none. That user is loaded through a loader and fills a swipeable header (a
 * summary page, plus a bio page when there is a job description) above four tabbed list fragments.
 * Scrolling the primary tab's list slides the header up and darkens the action bar, and the other
 * tab lists are realigned so switching tabs keeps the header in place. The menu offers follow or
 * unfollow on other users' profiles and photo changes on one's own. A picked image is saved as a
 * JPEG on external storage, uploaded, and then confirmed with a dialog.
 */
package com.dalvivo.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;
import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.data.ElementRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.User;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.ui.auth.LoginActivity;
import com.dalvivo.util.ImageLoader;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as its own loader callbacks. The superclass's reserved loader id is passed through to
 * the superclass, and every other id loads the profile user.
 */
public class ProfileActivity extends CustomActionBarActivity implements LoaderManager.LoaderCallbacks<List<User>>{
  private static final String TAG = "ProfileActivity";
  /**
   * Request codes for startActivityForResult; onActivityResult maps them to a local file name and
   * an upload form key.
   */
  private static final int SELECT_AVATAR_PHOTO = 1;
  private static final int SELECT_COVER_PHOTO = 2;

  /**
   * Comparing this id with the signed-in user's id decides own-profile versus other-profile
   * behaviour in menus, tracking and tab fragments.
   */
  private String userId;
  /**
   * Stays null until the loader delivers a user, so menu, share and drawer code each check for
   * null first.
   */
  private User user;
  private ProfilePagerAdapter profilePagerAdapter;
  private HeaderPagerAdapter headerPagerAdapter;
  /**
   * Set in onCreateOptionsMenu; updateFollowButton does nothing while it is still null.
   */
  private Menu optionsMenu;
  private ViewPager viewPager;
  private ViewPager headerViewPager;
  private CirclePageIndicator headerIndicator;
  private AlertDialog alertDialog;
  /**
   * Tab titles; ProfilePagerAdapter picks each tab's fragment by matching its title against these
   * same string resources, so this order is the tab order.
   */
  private String[] pages;
  private View profileHeader;
  /**
   * Pixel height of the action bar, used as part of the lowest offset the header may be translated
   * to.
   */
  private int actionBarSize;
  private TabPageIndicator indicator;
  /**
   * Title reported to app indexing; an intent extra replaces this default.
   */
  private String deepLinkTitle = "User Profile";

  private static final Uri APP_URI = Uri.parse("android-app://com.dalvivo/http/example-site.example/users/");
  private static final Uri WEB_URL = Uri.parse("http://example-site.example/users/");
  /**
   * Per-user URIs, built in onCreate by appending userId to the constant bases above.
   */
  private Uri appURI;
  private Uri webURL;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before setContentView adds content, which is why this
    // comes first.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.activity_profile);

    // An explicit user id extra takes precedence; without it the signed-in user's own profile is
    // shown.
    if (getIntent().hasExtra("com.dalvivo.extra.UserId")) {
      userId = getIntent().getStringExtra("com.dalvivo.extra.UserId");
    } else {
      userId = Dalvivo.getCurrentUser().id;
    }
    if(getIntent().hasExtra("com.dalvivo.extra.DeepLinkTitle")) {
      deepLinkTitle = getIntent().getStringExtra("com.dalvivo.extra.DeepLinkTitle");
    }
    appURI = Uri.withAppendedPath(APP_URI, userId);
    webURL = Uri.withAppendedPath(WEB_URL, userId);

    // restartLoader discards any existing loader for id 0, so each creation starts a new fetch
    // instead of reusing a kept result.
    getLoaderManager().restartLoader(0, null, this);

    Resources res = getResources();
    profileHeader = findViewById(R.id.profile_header);

    pages = new String[] {
        res.getString(R.string.profile_tab_reading_list),
        res.getString(R.string.profile_tab_original_boards),
        res.getString(R.string.profile_tab_followers),
        res.getString(R.string.profile_tab_following)
    };

    profilePagerAdapter = new ProfilePagerAdapter();
    viewPager = (ViewPager) findViewById(R.id.profile_pager);
    viewPager.setAdapter(profilePagerAdapter);
    indicator = (TabPageIndicator) findViewById(R.id.titles);
    indicator.setViewPager(viewPager);

    headerViewPager = (ViewPager) findViewById(R.id.profile_header_pager);
    headerPagerAdapter = new HeaderPagerAdapter();
    headerViewPager.setAdapter(headerPagerAdapter);

    // The action bar has no height before its first layout, so the theme's height is read instead
    TypedValue actionBarValue = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarValue, true);
    // Converts the theme dimension to pixels for the current display, e.g. 56dp at a density of
    // 3.0 gives 168 px.
    actionBarSize = TypedValue.complexToDimensionPixelSize(actionBarValue.data, res.getDisplayMetrics());

    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    DalvivoTracker.getInstance().activityStart(this);
    // The client is connected before the view is reported; onStop ends the view and then
    // disconnects, in the reverse order.
    mClient.connect();
    AppIndex.AppIndexApi.view(mClient, this, appURI, deepLinkTitle, webURL, null);

    // Tracks whether a viewer looked at their own profile or someone else's.
    if(userId.equals(Dalvivo.getCurrentUser().getId())) {
      DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PROFILE, DalvivoTracker.ACTION_VIEWED, DalvivoTracker.LABEL_OWN, 1L);
    } else {
      DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PROFILE, DalvivoTracker.ACTION_VIEWED, DalvivoTracker.LABEL_OTHER_USERS, 1L);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  protected void onStop() {
    super.onStop();
    DalvivoTracker.getInstance().activityStop(this);
    AppIndex.AppIndexApi.viewEnd(mClient, this, appURI);
    mClient.disconnect();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pushes queued analytics each time the activity leaves the foreground.
    DalvivoTracker.getInstance().sendAnalyticData();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses the update dialog so that it does not outlive its activity window.
    if(alertDialog != null) {
      alertDialog.dismiss();
      alertDialog = null;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Kept so that follow and edit items can be changed later, outside the menu callbacks.
    optionsMenu = menu;
    getMenuInflater().inflate(R.menu.activity_profile, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Receives the result of the chooser opened by showPhotoIntentList. The request code selects
   * avatar or cover, and results other than RESULT_OK are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent imagePickerIntent) {
    Bitmap bitmap;
    String fileName;
    String key;
    Uri imageUri;

    if (resultCode == RESULT_OK) {
      imageUri = imagePickerIntent.getData();
      // A camera capture with no output URI returns only a thumbnail bitmap in the "data" extra,
      // while a gallery pick returns a content URI to decode.
      if(imageUri == null) {
        bitmap = (Bitmap) imagePickerIntent.getExtras().get("data");
      } else {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        // try-with-resources closes the stream. If reading fails, the method returns and nothing
        // is uploaded.
        try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
          bitmap = BitmapFactory.decodeStream(imageStream);
        } catch (IOException e) {
          e.printStackTrace();
          return;
        }
      }

      // Example: SELECT_COVER_PHOTO (2) gives the file "cover_photo.jpg" and the form key
      // "user[cover]". Any other code is logged and dropped.
      if(requestCode == SELECT_AVATAR_PHOTO) {
        fileName = "avatar.jpg";
        key = "user[avatar]";
      } else if(requestCode == SELECT_COVER_PHOTO) {
        fileName = "cover_photo.jpg";
        key = "user[cover]";
      } else {
        Log.e(TAG, "Invalid request code "+requestCode);
        return;
      }

      // success turns true only after compression has run. It is reset if closing the stream
      // fails, so the upload runs only when the file was fully written.
      boolean success = false;
      FileOutputStream os = null;
      if(bitmap != null){
        try {
          os = new FileOutputStream(new File(Environment.getExternalStorageDirectory().toString(), fileName));
          // Writes the bitmap as a JPEG at quality 90 into the file named above.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
          success = true;
        } catch (FileNotFoundException e) {
          Log.e(TAG, "Unable to save temp share image to local storage. " + e.getLocalizedMessage());
        } finally {
          try {
            if (os != null) {
              os.close();
            }
          } catch (IOException e) {
            Log.e(TAG, "avatar output stream not closed" + e.getLocalizedMessage());
            success = false;
          }
        }
      } else {
        Log.v(TAG, "bitmap is null");
        // With no bitmap there is nothing to save, so any file left under this name by an earlier
        // pick is removed, and success stays false.
        File imgFile = new File(Environment.getExternalStorageDirectory().toString(), fileName);
        if(imgFile.exists()){
          imgFile.delete();
        }
      }

      if(success){
        // Update the profile photo on the server
        Dalvivo.getCurrentUser().updateProfilePhoto("users", currentUser.getId(), fileName, key, "image/jpeg", new ApiCallback(new Handler()) {
          @Override
          public boolean onResult(HttpService.Response response) {
            // Only status 200 has an effect; any other status is silently consumed, since the
            // callback returns true.
            switch (response.getStatus()) {
              case 200:
                Log.v(TAG, "success!");
                // The screen may have closed while the upload ran
                if (!isFinishing()) {
                  showProfileUpdateDialog();
                }
                break;
            }
            return true;
          }
        });
      }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is prepared, so item visibility tracks the loaded user and whose
    // profile this is.
    updateFollowButton();
    updateEditProfileMenu();
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = false;
    User currentUser;
    int selectedItemId = item.getItemId();
    switch(selectedItemId) {
    case R.id.menu_follow_user:
      // Acts as a toggle: unfollow when already following, otherwise follow or, for guests,
      // sign-in.
      if(user.isCurrentUserFollowing()) {
        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PROFILE, DalvivoTracker.ACTION_CLICKED_ACTION_BAR_ICON, DalvivoTracker.LABEL_UNFOLLOW, 1L);
        // On a 200 response the id is removed from the signed-in user's followingIds, and the icon
        // is then refreshed from user.isCurrentUserFollowing().
        Dalvivo.getCurrentUser().deleteAssociation("followed_users", user.getId(), null, new ApiCallback(new Handler()){
          @Override
          public boolean onResult(HttpService.Response response) {
            switch (response.getStatus()) {
              case 200:
                Dalvivo.getCurrentUser().followingIds.remove(user.getId());
                updateFollowButton();
                break;
            }
            return true;
          }
        });
      } else {
        currentUser = Dalvivo.getCurrentUser();
        String membershipStatus = currentUser.membershipStatus;
        // Guests cannot follow, so they are sent to LoginActivity with their membership status and
        // this profile's id instead.
        if(membershipStatus.equals("guest")) {
          Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
          intent.putExtra("com.dalvivo.authType", membershipStatus);
          intent.putExtra("com.dalvivo.extra.UserId", userId);
          startActivity(intent);
        } else {
          DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PROFILE, DalvivoTracker.ACTION_CLICKED_ACTION_BAR_ICON, DalvivoTracker.LABEL_FOLLOW, 1L);
          // The followed user's id is posted as the "id" parameter; on 200 it is added to
          // followingIds and the icon is refreshed.
          List <String> postParams = DalvivoApi.buildParams("id", user.getId());
          Dalvivo.getCurrentUser().createAssociation("followed_users", postParams, new ApiCallback(new Handler()){
            @Override
            public boolean onResult(HttpService.Response response) {
              switch (response.getStatus()) {
                case 200:
                  Dalvivo.getCurrentUser().followingIds.add(user.getId());
                  updateFollowButton();
                  break;
              }
              return true;
            }
          });
        }
      }
      // The follow item always counts as handled, whichever branch ran.
      isHandled = true;
      break;

    case R.id.menu_change_profile_cover:
      showPhotoIntentList(SELECT_COVER_PHOTO);
      isHandled = true;
      break;

    case R.id.menu_change_profile_photo:
      showPhotoIntentList(SELECT_AVATAR_PHOTO);
      isHandled = true;
      break;

    default:
      // Items not handled here go to the superclass.
      isHandled = super.onOptionsItemSelected(item);
    }
    return isHandled;
  }
  /**
   * Returns the shown profile's id, which is not necessarily the signed-in user's id.
   */
  public String getProfileUserId() {
    return userId;
  }
  /**
   * Builds share targets only for plain-text send activities whose package name contains one of a
   * fixed set of strings. Because this is a substring test, any package containing one of those
   * strings also qualifies. Each intent is pinned to its exact component and filled by
   * updateShareIntentContent.
   */
  private List<LabeledIntent> createShareIntentList() {
    ArrayList<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    PackageManager pm = getPackageManager();
    // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, as a
    // started implicit intent requires.
    List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo resolveInfo : resInfo) {
      String packageName = resolveInfo.activityInfo.packageName;
      if(packageName.contains("com.twitter.android") ||
          packageName.contains("com.facebook") ||
          packageName.contains("com.android.email") ||
          packageName.contains("com.google.android.gm") ||
          packageName.contains("com.android.mms")) {
        Intent intent = new Intent();
        intent.setType("text/plain");
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(packageName);

        ComponentName name = new ComponentName(packageName, resolveInfo.activityInfo.name);
        intent.setComponent(name);

        updateShareIntentContent(intent);
        // The label and icon come from the resolved activity, so each chooser entry shows that
        // app's own name and icon.
        targetedShareIntents.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
      }
    }
    return targetedShareIntents;
  }
  /**
   * The first intent becomes the chooser's main target and the rest go in as extra initial
   * intents. With the two entries built here, gallery pick is the target and camera capture is the
   * extra option. The request code is passed through so that onActivityResult knows which photo to
   * replace.
   */
  private void showPhotoIntentList(int requestCode) {
    List<Intent> targetedShareIntents = new ArrayList<Intent>();

    // Setup Gallery intent
    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    photoPickerIntent.setType("image/*");
    targetedShareIntents.add(photoPickerIntent);

    // Setup Camera intent
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    targetedShareIntents.add(cameraIntent);

    Intent chooserIntent;
    if (targetedShareIntents.size() > 0) {
      chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose Image Source");
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
      startActivityForResult(chooserIntent, requestCode);
    }
  }
  /**
   * Stored in alertDialog so that onDestroy can dismiss it. The Okay button only cancels it.
   */
  private void showProfileUpdateDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Profile Updated");
    builder.setMessage("Please give any images uploaded a few minutes to process");
    builder.setCancelable(true);
    builder.setPositiveButton("Okay",
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    }
        );

    alertDialog = builder.create();
    alertDialog.show();
  }
  /**
   * Adds a subject and the user's canonical URL only once the user has loaded. Before that the
   * intent is left unchanged.
   */
  protected void updateShareIntentContent(Intent anIntent) {
    if(user != null) {
      anIntent.putExtra(Intent.EXTRA_SUBJECT, "Share this user's profile");
      anIntent.putExtra(Intent.EXTRA_TEXT, user.canonicalUrl);
    }
  }

  /**
   * RESERVED_USER_LOADER_ID belongs to the superclass. Every other id loads this profile's user with the
   * "profile" field and always forces a fetch.
   */
  @Override
  public Loader<List<User>> onCreateLoader(int id, Bundle args) {
    Loader<List<User>> loader = null;
    if(id == RESERVED_USER_LOADER_ID) {
      loader = super.onCreateLoader(id, args);
    } else {
      Request<User> request = new ElementRequest<User>(User.class, userId);
      request.addField("profile");
      ModelLoader<User> modelLoader = new ModelLoader<User>(this, request);
      modelLoader.setForceFetch(true);
      loader = modelLoader;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(final Loader<List<User>> loader, final List<User> data) {
    // The superclass's reserved loader is handled entirely by the superclass.
    if(loader.getId() == RESERVED_USER_LOADER_ID) {
      super.onLoadFinished(loader, data);
    } else if(headerViewPager.findViewById(R.id.user_summary_name) == null) {
      // A cached user can arrive before the header pager's first layout makes its pages
      headerViewPager.post(new Runnable() {
        public void run() {
          // Re-runs this same method after the pending layout. If the header page is still
          // missing, it posts again, until the summary view exists.
          onLoadFinished(loader, data);
        }
      });
    } else {
      // An empty result leaves the previous user and views unchanged.
      if(data.size() != 0) {
        user = data.get(0);
        if(user != null ){
          // Makes the header pager recount its pages, which adds the bio page once a job
          // description is present.
          headerPagerAdapter.notifyDataSetChanged();
        }

        ImageView userSummaryAvatarImage = (ImageView)headerViewPager.findViewById(R.id.user_summary_avatar);
        ImageLoader avatarLoader = new ImageLoader(this, R.drawable.placeholder);
        // The placeholder shows until the avatar image arrives.
        avatarLoader.get(user.imageUrl(), userSummaryAvatarImage);

        TextView userSummaryNameTextView = (TextView)headerViewPager.findViewById(R.id.user_summary_name);
        userSummaryNameTextView.setText(user.name);

        // Only a non-blank job description attaches the dot indicator to the header pager and
        // fills the bio text.
        if(user.jobDescription != null && user.jobDescription.trim().length() > 0 ) {
          headerIndicator = (CirclePageIndicator) findViewById(R.id.header_page_indicator);
          headerIndicator.setViewPager(headerViewPager);
          TextView userBioTextView = (TextView)headerViewPager.findViewById(R.id.user_summary_job_description);
          userBioTextView.setText(user.jobDescription);
        }

        ImageView coverPhoto = (ImageView)profileHeader.findViewById(R.id.profile_cover_photo);
        ImageLoader coverPhotoLoader = new ImageLoader(this, R.drawable.placeholder);
        coverPhotoLoader.get(user.coverPhotoUrl, coverPhoto);

        // The scroll listener later switches this title to the user's name once the header is
        // scrolled far enough up.
        setTitle("Profile");
        // The user is now known, so the follow icon can reflect the current follow state.
        updateFollowButton();
      }
    }
  }
  @Override
  public void onLoaderReset(Loader<List<User>> loader) {
  }
  /**
   * Needs a loaded user, a created menu, and a profile that is not the signed-in user's own;
   * otherwise the item is left untouched. The unfollow icon shows when already following.
   */
  private void updateFollowButton() {
    if(user != null && optionsMenu != null && !userId.equals(Dalvivo.getCurrentUser().getId())) {
      MenuItem followMenuItem = optionsMenu.findItem(R.id.menu_follow_user);
      if(user.isCurrentUserFollowing()) {
        followMenuItem.setIcon(R.drawable.unfollow);
      } else {
        followMenuItem.setIcon(R.drawable.follow);
      }
      followMenuItem.setVisible(true);
    }
  }
  /**
   * Shows the photo and cover items only on the signed-in user's own profile. It reads
   * optionsMenu, so it relies on onCreateOptionsMenu having run first, as happens before
   * onPrepareOptionsMenu.
   */
  private void updateEditProfileMenu() {
    if(userId.equals(Dalvivo.getCurrentUser().getId())) {
      MenuItem changeProfilePhotoMenuItem = optionsMenu.findItem(R.id.menu_change_profile_photo);
      MenuItem changeProfileCoverMenuItem = optionsMenu.findItem(R.id.menu_change_profile_cover);
      changeProfilePhotoMenuItem.setVisible(true);
      changeProfileCoverMenuItem.setVisible(true);
    }
  }
  @Override
  protected void selectItem(int position) {
    // Before the user loads, isDrawerItemCurrent is left as it was.
    if(user == null) {
      super.selectItem(position);
    } else {
      // The profile drawer entry is only current when showing the signed-in user's own profile
      isDrawerItemCurrent = position == 1 && currentUser.id.equals(user.id);
      super.selectItem(position);
    }
  }
  /**
   * Holds the four tab fragments and tracks the primary tab's list, which alone drives the
   * header's movement.
   */
  private class ProfilePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * List and fragment that currently hold the scroll listener; both are replaced together in
     * setPrimaryItem.
     */
    private ListView currentView;
    private ListViewFragment currentFragment;

    public ProfilePagerAdapter() {
      super(getFragmentManager());
    }

    @Override
    public Fragment getItem(int position) {
      String title = pages[position];
      String klass = null;
      Bundle args = new Bundle();
      String resource;
      String currentUserId = Dalvivo.getCurrentUser().getId();
      String profileType;
      Resources res = getResources();
      // Label that tells tab-view events on one's own profile apart from those on other users'
      // profiles.
      if(userId.equals(currentUserId)) {
        profileType = DalvivoTracker.LABEL_OWN;
      } else {
        profileType = DalvivoTracker.LABEL_OTHER_USERS;
      }
      if(title.equals(res.getString(R.string.profile_tab_reading_list))) {
        klass = BoardListFragment.class.getName();
        resource = "reading_list_boards";
        args.putString("com.dalvivo.ResourceName", resource);
        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_READING_LIST, DalvivoTracker.ACTION_VIEWED, profileType, 1L);
      } else if(title.equals(res.getString(R.string.profile_tab_original_boards))) {
        klass = BoardListFragment.class.getName();
        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_CREATED_BOARDS, DalvivoTracker.ACTION_VIEWED, profileType, 1L);
      } else if(title.equals(res.getString(R.string.profile_tab_followers))) {
        klass = UserListFragment.class.getName();
        resource = "following_users";
        args.putString("com.dalvivo.ResourceName", resource);
      } else if(title.equals(res.getString(R.string.profile_tab_following))) {
        klass = UserListFragment.class.getName();
        resource = "followed_users";
        args.putString("com.dalvivo.ResourceName", resource);
      }
      // Each tab receives the parent resource "users" and this profile's id. For example, the
      // followers tab gets the resource name "following_users" with the parent "users"/userId.
      String parentResource = "users";
      args.putString("com.dalvivo.ParentResourceName", parentResource);
      args.putString("com.dalvivo.ParentResourceId", userId);

      // Sent each time a fragment is created, which a state pager adapter does again for any page
      // it had dropped.
      DalvivoTracker.getInstance().sendView(DalvivoTracker.SCREEN_PROFILE);

      // Instantiates the chosen fragment class by name with the assembled arguments.
      return Fragment.instantiate(ProfileActivity.this, klass, args);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);

      ListViewFragment fragment = (ListViewFragment) object;
      ListView view = fragment.getListView();

      // All tab lists exist in the background, so only the list of the primary
      // item should drive the header. When the primary item's list differs from
      // the one saved as the current list, move the scroll listener over to it.
      if ((view != null) && (view != currentView) && (view.getHeight() > 0)) {
        // Detaches the old fragment's listener so that two lists never move the header at once.
        if (currentFragment != null) {
          currentFragment.setOnScrollListener(null);
        }

        currentFragment = fragment;
        // A fresh listener starts with touched false, so header moves are animated until the user
        // actually scrolls the new list.
        currentFragment.setOnScrollListener(new FragmentScrollListener());
        currentView = view;
      }
    }

    @Override
    public int getCount() {
      // One page per title in pages.
      return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return pages[position];
    }

    @Override
    public void finishUpdate(ViewGroup container) {
      super.finishUpdate(container);
      // Realigns the other tab lists after every pager update, including tab switches.
      updateListViews();
    }
    /**
     * Aligns the non-current lists that are scrolled to the top with the current list. Example:
     * with an action bar of 168 px and an indicator of 120 px, the floor is 288. If the current
     * list is at its top with item 1 at 500, the others place item 1 at 500. If the current list
     * has scrolled past its top, the others place item 1 at 288.
     */
    void updateListViews() {
      int childCount = viewPager.getChildCount();
      // With fewer than two pages there is nothing to align.
      if (currentView != null && childCount >= 2) {
        // The current list's offset is needed to align the other lists with it
        if (currentView.getChildCount() >= 2) {
          for (int i = 0; i < childCount; i++) {
            View child = viewPager.getChildAt(i);
            ListView view = (ListView) child.findViewById(android.R.id.list);

            // Align every other list scrolled to the top with the current one
            if (view != currentView) {
              // Only lists still at their top are moved; a list the user has scrolled keeps its
              // position.
              if (view.getFirstVisiblePosition() == 0) {
                int top = actionBarSize + indicator.getHeight();
                if(currentView.getFirstVisiblePosition() == 0) {
                  top = Math.max(currentView.getChildAt(1).getTop(), top);
                  view.setSelectionFromTop(1, top);
                } else {
                  view.setSelectionFromTop(1, top);
                }
              }
            }
          }
        }
      }
    }

    private class FragmentScrollListener implements AbsListView.OnScrollListener {
      /**
       * False until the first scroll state change on this list. Until then header changes animate
       * over 150 ms; afterwards the header follows the list directly.
       */
      private boolean touched = false;

      /**
       * {@inheritDoc}
       */
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change marks the list as touched for good and realigns the other tabs.
        touched = true;
        updateListViews();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With no visible items there is no first child to measure, so nothing changes.
        if (visibleItemCount != 0) {
          int top = calculateHeaderTranslation(view);
          if (touched) {
            profileHeader.clearAnimation();
            // Direct path: clear any running animation, set the translation, then update the
            // action bar's darkness and title from it.
            profileHeader.setTranslationY(top);
            updateActionBarDarkness(top);
            updateActionBarText(top);
          } else {
            if (profileHeader.getTranslationY() != top) {
              // A TranslateAnimation moves relative to the current translation, so it animates the
              // difference. When it ends, the translation is set and the animation cleared so that
              // the offset is not applied twice. Only the darkness is updated here, not the title.
              TranslateAnimation anim = new TranslateAnimation(0, 0, 0, top - profileHeader.getTranslationY());
              anim.setDuration(150);
              anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                  profileHeader.clearAnimation();
                  profileHeader.setTranslationY(top);
                  updateActionBarDarkness(top);
                }
              });
              profileHeader.startAnimation(anim);
            }
          }
        }
      }

      private void updateActionBarDarkness(float top) {
        float headerHeight = profileHeader.getHeight();

        // Example: with a header 600 px tall, top -150 gives alpha 0.5, top -300 gives 1.0, and
        // top 0 gives 0. Values past -300 give more than 1.
        float alpha = (-2 * top) / headerHeight;

        setActionBarDarkness(alpha);
      }

      private void updateActionBarText(float top) {
        // Once the header is pushed up by more than 640 px, the user's name replaces "Profile" as
        // the title.
        if(top < -640 && user != null) {
          setTitle(user.name);
        } else {
          setTitle("Profile");
        }
      }

      private int calculateHeaderTranslation(AbsListView view) {
        // The lowest allowed offset keeps the indicator and action bar visible. For example, a 600
        // px header, 120 px indicator and 168 px action bar give -312. While the first item is
        // visible the header follows its top but stops at that floor, so -100 stays -100 and -400
        // becomes -312. After the first item scrolls away, the offset stays at -312.
        int top = -profileHeader.getHeight() + indicator.getHeight() + actionBarSize ;
        if (view.getFirstVisiblePosition() == 0) {
          return Math.max(view.getChildAt(0).getTop(), top);
        }
        return top;
      }
    }
  }
  /**
   * Header pages are plain inflated views, not fragments. The page count depends on the loaded
   * user.
   */
  class HeaderPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      // The bio page is only shown when there is a job description
      int count = 1;
      // A description of only whitespace counts as none, so no bio page appears.
      if(user != null && user.jobDescription != null && user.jobDescription.trim().length() > 0) {
        count = 2;
      }
      return count;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      int layout = 0;
      // Page 0 is the summary and page 1 is the bio. Each time the bio page is instantiated, a
      // scrolled event is sent.
      switch(position) {
      case 0:
        layout = R.layout.view_profile_header1;
        break;
      case 1:
        layout = R.layout.view_profile_header2;
        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_PROFILE, DalvivoTracker.ACTION_SCROLLED, DalvivoTracker.LABEL_BIO_DESCRIPTION, 1L);
        break;
      }
      View view = View.inflate(ProfileActivity.this, layout, null);
      // The inflated view is added to the header pager and returned as its own key, which
      // isViewFromObject matches by identity.
      headerViewPager.addView(view);
      return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the page view that instantiateItem added.
      headerViewPager.removeView((View)object);
    }
  }
}
