/*
 * Runs the explore screen: a tabbed pager whose tabs depend on the Category passed as JSON in the
 * launching intent. With no category it shows the top-level explore tabs. An inner
 * FragmentStatePagerAdapter builds each tab's fragment on demand by matching the tab title against
 * string resources. onCreate builds the layout, tabs and pager before calling super.onCreate, then
 * starts a board or profile screen if the intent carries a deep-link URI. On start and stop it
 * reports to the tracker and the app indexing client, and it sends users with no auth type to
 * login.
 */
package com.dalvivo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.model.Category;
import com.dalvivo.ui.settings.SettingsActivity;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.Search;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public class ExploreActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
  private static final String TAG = "ExploreActivity";
  private static final Uri APP_URI = Uri.parse("android-app://com.dalvivo/http/studyboard.example/");
  private static final Uri WEB_URL = Uri.parse("http://studyboard.example/");

  private CategoryPagerAdapter categoryPagerAdapter;
  private ViewPager viewPager;
  private TabPageIndicator indicator;
  private boolean openedCustom;
  private Category category;
  private String categoryId;
  private int drawerPositionChecked;

  private String[] pages;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setContentView(R.layout.activity_explore);

    // Set when this screen was opened from a learning; onBackPressed uses it to choose the
    // slide-out animation.
    openedCustom = getIntent().getBooleanExtra("com.dalvivo.FromLearning", false);

    String jsonCategory = getIntent().getStringExtra("com.dalvivo.extra.Category");
    // A null category stands for the top-level explore screen, and every later branch tests for
    // it.
    category = Category.fromJson(jsonCategory, Category.class);

    if (category == null) {
      setTitle(R.string.title_activity_explore);
    } else {
      setTitle(category.name);
    }

    // "0" is the parent id used at top level; FeaturedBoardListFragment compares against "0" to
    // pick its tracking category.
    categoryId = (category == null) ? "0" : category.id;

    indicator = (TabPageIndicator) findViewById(R.id.titles);

    Resources res = getResources();

    // Tab sets from widest to narrowest: top level has six tabs, including invite friends; a
    // category with no parent has five; a subcategory with children has Categories and What's new;
    // any other subcategory has only What's new.
    if (category == null) {
      pages = new String[] {
        res.getString(R.string.explore_tab_categories),
        res.getString(R.string.explore_tab_whats_new),
        res.getString(R.string.explore_tab_featured),
        res.getString(R.string.explore_tab_essentials),
        res.getString(R.string.explore_tab_invite_friends),
        res.getString(R.string.explore_tab_recommended)
      };
    } else if (category.parentId == null) {
      pages = new String[] {
          res.getString(R.string.explore_tab_categories),
          res.getString(R.string.explore_tab_whats_new),
          res.getString(R.string.explore_tab_featured),
          res.getString(R.string.explore_tab_essentials),
          res.getString(R.string.explore_tab_recommended)
        };
    } else if(category.hasChildren) {
      pages = new String[] {
         res.getString(R.string.explore_tab_categories),
         res.getString(R.string.explore_tab_whats_new)
      };
    } else {
      pages = new String[] { res.getString(R.string.explore_tab_whats_new) };
    }

    categoryPagerAdapter = new CategoryPagerAdapter();

    viewPager = (ViewPager) findViewById(R.id.explore_pager);
    viewPager.setAdapter(categoryPagerAdapter);
    // Starts on index 1, which is What's new in each set of two or more tabs.
    indicator.setViewPager(viewPager, 1);

    indicator.setOnPageChangeListener(this);

    currentUser = Dalvivo.getCurrentUser();

    // The base class's onCreate runs only after the layout, pager and currentUser are in place.
    super.onCreate(savedInstanceState);

    // The redirect starts another activity without finishing this one, so back returns to explore.
    redirectIntentIfNecessary();
  }

  /**
   * Redirect to the correct activity if the activity was launched as a deep
   * link: checks if the intent has a URL and deep links accordingly.
   */
  private void redirectIntentIfNecessary() {
    Uri dataUri = getIntent().getData();

    if (dataUri == null) {
      return;
    }

    // Branches are tested in order, so a URI containing both "/learnings/" and "/boards/" takes
    // the learning branch; a URI matching none of them leaves explore showing.
    String uri = dataUri.toString();
    List<String> paths = dataUri.getPathSegments();
    String last = dataUri.getLastPathSegment();

    if (uri.indexOf("/learnings/") > 0) {
      // open learning in board
      Intent intent = new Intent(this, BoardActivity.class);
      // Uses the second path segment as the board id; for segments [a, 17, learnings, x] that is
      // "17".
      intent.putExtra("com.dalvivo.extra.BoardId", paths.get(1));
      intent.putExtra("com.dalvivo.extra.DeepLinkTitle", last);
      startActivity(intent);
    } else if (uri.indexOf("/boards/") > 0) {
      Intent intent = new Intent(this, BoardActivity.class);
      // Takes the text before the first dash of the last segment; for a last segment of
      // "42-intro-java", boardId is "42".
      String boardId = last.split("-")[0];
      intent.putExtra("com.dalvivo.extra.BoardId", boardId);
      intent.putExtra("com.dalvivo.extra.DeepLinkTitle", last);
      startActivity(intent);
    } else if (uri.indexOf("/users/") > 0) {
      Intent intent = new Intent(this, ProfileActivity.class);
      intent.putExtra("com.dalvivo.extra.DeepLinkTitle", last);
      // The last path segment serves as both the user id and the title.
      intent.putExtra("com.dalvivo.extra.UserId", last);
      startActivity(intent);
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    DalvivoTracker.getInstance().activityStart(this);
    mClient.connect();
    // Indexing opens only after connect; onStop ends the view before disconnecting, in the reverse
    // order.
    AppIndex.AppIndexApi.view(mClient, this, APP_URI, "Studyboard", WEB_URL, null);
    
    Dalvivo dalvivo = Dalvivo.getInstance();
    // With no auth type, the login screen opens and this screen closes, so back does not return to
    // an unauthenticated explore screen.
    if(dalvivo.getAuthType() == Dalvivo.Type.NONE) {
      dalvivo.showLogin(this);
      finish();
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    DalvivoTracker.getInstance().activityStop(this);
    AppIndex.AppIndexApi.viewEnd(mClient, this, APP_URI);
    mClient.disconnect();
  }
  
  @Override
  protected void onPause() {
    Log.v(TAG, "ExploreActivity is onPause");
    super.onPause();
    DalvivoTracker.getInstance().sendAnalyticData();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Restarts loader 0 on each resume with this activity as callbacks; those callbacks must come
    // from BaseActivity, since this class declares none.
    getLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_explore, menu);
    Search.attach(this, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.menu_settings:
                final Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            // Shows a long toast with a fixed server name, version name and build code; the int
            // build code is formatted through %s.
            case R.id.build_info:
                final String server = "studyboard.example";
                final String versionName = "2.0.7";
                final int versionCode = 116;
                final String message = String.format("server: %s\nversion: %s\nbuild: %s",
                        server, versionName, versionCode);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items report true; anything else is left to the base class.
        return true;
    }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The slide animation is applied after the base back handling has begun finishing the
    // activity.
    if (openedCustom) {
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

  @Override
  public void onPageSelected(int position) {
    // Keeps the indicator's highlighted tab on the selected page.
    indicator.setCurrentItem(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) { }

  @Override
  protected void selectItem(int position) {
    // Works out which drawer row stands for this screen: the category's position, or 2 at top
    // level. isDrawerItemCurrent tells the base class whether the tapped row is that one; at top
    // level, tapping row 2 counts as current.
    drawerPositionChecked = (category != null) ? getCategoryPosition(category) : 2;
    isDrawerItemCurrent = (position == drawerPositionChecked);
    super.selectItem(position);
  }

  private class CategoryPagerAdapter extends FragmentStatePagerAdapter {
    public CategoryPagerAdapter() {
      super(ExploreActivity.this.getFragmentManager());
    }

    @Override
    public Fragment getItem(int index) {
      // Every title in pages must match one of the branches below, or klass stays null when the
      // fragment is instantiated.
      String title = pages[index];
      String klass = null;
      Bundle extras = new Bundle();
      // Every tab fragment gets "categories" as parent resource, categoryId as parent id ("0" at
      // top level) and its own title.
      extras.putString("com.dalvivo.ParentResourceName", "categories");
      extras.putString("com.dalvivo.ParentResourceId", categoryId);
      extras.putString("com.dalvivo.FragmentTitle", title);

      Resources r = getResources();

      String eventCategory = null;
      String eventLabel = null;
      
      if (category == null) {
        eventCategory = DalvivoTracker.CATEGORY_EXPLORE;
      } else {
        eventCategory = DalvivoTracker.CATEGORY_CATEGORY;
      }

      if (title.equals(r.getString(R.string.explore_tab_categories))) {
        eventLabel = DalvivoTracker.LABEL_CATEGORY;
        klass = CategoryNavigationFragment.class.getName();
      } else if (title.equals(r.getString(R.string.explore_tab_featured))) {
        eventLabel = DalvivoTracker.LABEL_FEATURED;
        klass = FeaturedBoardListFragment.class.getName();
      } else if (title.equals(r.getString(R.string.explore_tab_essentials))) {
        // This label is a literal string rather than a tracker constant.
        eventLabel = "Studyboard Essentials";
        extras.putString("com.dalvivo.ResourceName", "essential_boards");
        klass = BoardListFragment.class.getName();
      } else if (title.equals(r.getString(R.string.explore_tab_whats_new))) {
        eventLabel = DalvivoTracker.LABEL_WHATS_NEW;
        extras.putString("com.dalvivo.ResourceName", "whitelisted_boards");
        klass = BoardListFragment.class.getName();
      } else if (title.equals(r.getString(R.string.explore_tab_recommended))) {
        eventLabel = DalvivoTracker.LABEL_RECOMMENDED_BOARDS;
        extras.putString("com.dalvivo.ResourceName", "recommended_boards");
        klass = BoardListFragment.class.getName();
      } else if (title.equals(r.getString(R.string.explore_tab_invite_friends))) {
        eventLabel = DalvivoTracker.LABEL_SMS;
        klass = ContactInvitesFragment.class.getName();
      }
      
      // getItem runs whenever the pager instantiates a page, including when a destroyed offscreen
      // page is rebuilt, so these events count page creations rather than tab selections.
      DalvivoTracker.getInstance().sendEvent(eventCategory, DalvivoTracker.ACTION_VIEWED, eventLabel, 1L);
      DalvivoTracker.getInstance().sendView(DalvivoTracker.SCREEN_EXPLORE);

      return Fragment.instantiate(ExploreActivity.this, klass, extras);
    }

    @Override
    public int getCount() {
      return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return pages[position];
    }
  }
}
