/*
 * Shows one study board as a swipeable pager: a cover page, one page per loaded learning, an
 * optional native ad page and a closing recommendations page. On create, loader 1 fetches the
 * board record and then queues sharp and blurred background downloads on a Volley queue, whose
 * listeners paint the background view. Loader 0 fetches learnings one page at a time and hands
 * each result to the adapter; selecting a page near the end restarts it for the next page. The ad
 * fetcher reports prefetched ads through propertyChange, which switches the adapter between its
 * layouts with and without an ad page, and the adapter reaches back into the activity through a
 * weak reference for the board, ids and pager.
 */
package com.dalvivo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.ads.FlurryAdNative;
import com.google.android.gms.appindexing.AppIndex;
import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;
import com.dalvivo.model.Board;
import com.dalvivo.model.Learning;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.util.FlurryAdFetcher;
import com.dalvivo.util.DalvivoTracker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the ad fetcher in onCreate, so propertyChange receives its ad-list events until
 * onDestroy detaches it.
 */
public class BoardActivity extends CustomActionBarActivity implements PropertyChangeListener {
    /**
     * Holds at most one listener, set through setWindowFocusListener; a new one replaces the old,
     * and it is called only when the window gains focus.
     */
    public interface WindowFocusListener {
        public void onFocus();
    }

    private static final String TAG = "BoardActivity";

    /**
     * Base URIs for app indexing; onCreate appends the board id to each to build the per-board
     * deep link and web address.
     */
    private static final Uri APP_URI = Uri.parse("android-app://com.dalvivo/boards/http/studyboards.example/boards/");
    private static final Uri WEB_URL = Uri.parse("http://studyboards.example/boards/");

    /**
     * Kept in this activity's private preferences: the adapter reads it once at construction, and
     * any scroll-state change writes it as true.
     */
    private static final String HINT_SHOWN_KEY = "hasShownHint";

    private BoardPagerAdapter pagerAdapter;
    private View progress;
    private TextView noImageTextView;
    private String boardId;
    /**
     * Title reported to app indexing when the intent carries no deep-link title extra.
     */
    private String deepLinkTitle = "Dalvivo Board";
    private ProgressBar progressBar;
    private Menu optionsMenu;
    private Board board;
    private ViewPager viewPager;
    private RequestQueue requestQueue;
    /**
     * The learnings page last asked of loader 0; onCreateLoader passes it to the ModelLoader, and
     * the page listener compares against it so the same page is not requested twice in a row.
     */
    private int learningPageNumber;
    private BoardBackgroundView backgroundImageView;
    private WindowFocusListener windowFocusListener;
    private FlurryAdFetcher adFetcher;
    private FlurryAdNative ad;
    private boolean openFromPurchase;
    private boolean openedFromLearning;
    /**
     * Created by the adapter's finishUpdate when it schedules the hint; cancelled by any
     * scroll-state change and in onDestroy.
     */
    private Timer hintTimer;
    private Uri appURI;
    private Uri webURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_board);

        //Find out any information that was passed from the intent
        boardId = getIntent().getStringExtra("com.dalvivo.extra.BoardId");
        if(getIntent().hasExtra("com.dalvivo.extra.DeepLinkTitle")) {
            deepLinkTitle = getIntent().getStringExtra("com.dalvivo.extra.DeepLinkTitle");
        }

        // Prepare App Indexing URIs
        appURI = Uri.withAppendedPath(APP_URI, boardId);
        webURL = Uri.withAppendedPath(WEB_URL, boardId);


        // Passed on to the cover fragment's arguments by the adapter.
        openFromPurchase = getIntent().getBooleanExtra("com.dalvivo.FromPurchase", false);
        // Read by finish to turn off the exit transition.
        openedFromLearning = getIntent().getBooleanExtra("com.dalvivo.FromLearning", false);

        //Grab references to the views in our layout that we need to interact with
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        backgroundImageView = (BoardBackgroundView) findViewById(R.id.background_image_view);
        progress = findViewById(R.id.progress);
        progressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        noImageTextView = (TextView) findViewById(R.id.image_not_available_text);

        // The adapter reads the hint preference from this activity in its constructor, so it
        // starts out knowing whether the hint was already shown.
        pagerAdapter = new BoardPagerAdapter(getFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, new DepthPageTransformer());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if(board != null) {
                    // getCount includes the cover, the outro and possibly the ad page, so the
                    // quotient counts those pages too; if the limit were 20, with 21 learnings
                    // loaded and no ad the count is 23 and the next page is 1.
                    int nextPageNumber = Math.round(pagerAdapter.getCount()/DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT);
                    // Create a boolean to flag whether we should try to load more items
                    boolean loadMore = pagerAdapter.getCount() - 2 < board.learningCount
                            && position >= 7
                            && nextPageNumber != learningPageNumber
                            ;

                    // Load more items, based on whether our conditions were met or not
                    if(loadMore) {
                        // Must be stored before the restart, because onCreateLoader reads this
                        // field when building the new loader.
                        learningPageNumber = nextPageNumber;
                        // Restarting id 0 discards the previous learnings loader and builds a new
                        // one; its result replaces the adapter's whole list through setLearnings.
                        getLoaderManager().restartLoader(0,null, getLearningLoader());
                    }
                }
            }

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPix) {
                // Any scroll movement clears the remembered position, so getItemPosition stops
                // answering POSITION_NONE and existing pages are kept.
                pagerAdapter.setLearningPosition(-1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Cancel Hint Tasks if scrolling
                if(hintTimer != null) {
                    // A cancelled Timer cannot be reused; no new one is made because the adapter
                    // has already set its hasShownHint flag.
                    hintTimer.cancel();
                }

                // Store the fact that the hint has been shown
                getPreferences(MODE_PRIVATE)
                        .edit()
                        .putBoolean(HINT_SHOWN_KEY, true)
                        .commit();

            }
        });

        // Both loaders start together; the learnings loader asks for page 0 because
        // learningPageNumber starts at zero.
        getLoaderManager().restartLoader(0,null, getLearningLoader());
        getLoaderManager().restartLoader(1,null, getBoardLoader());

        // The adapter gains an ad page only once the fetcher reports a positive prefetched count
        // through propertyChange.
        adFetcher = new FlurryAdFetcher();
        adFetcher.prefetchAds(this);
        adFetcher.setOnAdChangeListener(this);
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate: " + boardId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the activity can reach the inflated menu later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_board, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus is ignored; only regaining it is forwarded.
        if(hasFocus) {
            if(windowFocusListener != null) {
                windowFocusListener.onFocus();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        if(openedFromLearning) {
            // Called after super.finish so the zero transition replaces the default exit animation
            // when the board was opened from a learning.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()...");
        super.onStart();
        DalvivoTracker.getInstance().activityStart(this);
        DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_BOARD, DalvivoTracker.ACTION_VIEWED, null, 1L);

        // The client is connected before the view is reported; onStop reports viewEnd first and
        // disconnects afterwards, so each start and stop pair up.
        mClient.connect();
        AppIndex.AppIndexApi.view(mClient, this, appURI, deepLinkTitle, webURL, null);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()... " + this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()... " + this);
        super.onStop();
        DalvivoTracker.getInstance().activityStop(this);

        AppIndex.AppIndexApi.viewEnd(mClient, this, appURI);
        mClient.disconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes queued analytics on every pause, not only when the activity ends.
        DalvivoTracker.getInstance().sendAnalyticData();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy() called. " + this);
        super.onDestroy();
        if(hintTimer != null) {
            hintTimer.cancel();
        }

        // ResponseListenerImpl checks this field for null, so image responses that arrive after
        // destruction are dropped.
        backgroundImageView = null;
        viewPager.setOnPageChangeListener(null);
        viewPager = null;
        pagerAdapter = null;
        // The queue was made for this board alone, so its dispatcher threads end with it.
        requestQueue.stop();
        // Dropping the queue reference lets it be collected once its threads have ended.
        requestQueue = null;


        // The listener is detached first so the fetcher stops calling propertyChange, which uses
        // the adapter that has just been cleared.
        if(adFetcher != null) {
            adFetcher.setOnAdChangeListener(null);
            adFetcher.destroyAllAds();
        }
    }

    @Override
    public void onBackPressed() {
        // From any page but the cover, Back returns to the cover instead of closing, handing the
        // cover the learning number the user was on.
        int currentItem = viewPager.getCurrentItem();

        if(viewPager == null || currentItem == 0) {
            super.onBackPressed();
        } else {
            // Map the pager position past the ad page back to the learning position, when the
            // pager shows one (a cover, the learnings, the ad and the outro)
            if(pagerAdapter.getCount() == pagerAdapter.learnings.size() + 3) {

                // Example with the ad at pager position 5: position 7 becomes learning 6, and the
                // outro at learnings.size()+2 becomes size+1, which setLearningPosition rejects
                // and stores as -1.
                if(currentItem > Dalvivo.getInstance().getAdPosition())
                    currentItem--;

                else if (currentItem == Dalvivo.getInstance().getAdPosition()) {
                    // Leaving from the ad page itself points the cover at the first learning.
                    currentItem = 1;
                }
            }

            // Stored in the adapter so the next cover fragment receives it in its arguments.
            pagerAdapter.setLearningPosition(currentItem);

            // Only learning 1 forces a rebuild, since getItemPosition answers POSITION_NONE just
            // for that value, making the pager recreate the cover with the new arguments.
            if(currentItem == 1) {
                pagerAdapter.notifyDataSetChanged();

            }
            viewPager.setCurrentItem(0);
        }
    }

    public Board getBoard() { return board; }

    public FlurryAdFetcher getAdFetcher() { return adFetcher; }

    public void setAd(FlurryAdNative ad) { this.ad = ad; }

    public FlurryAdNative getAd() { return ad; }

    public void setCurrentItem(int position) { viewPager.setCurrentItem(position); }

    /**
     * Forwards the header height to the background view, which must still exist, so this only
     * works before onDestroy.
     */
    public void setHeaderHeight(int h) {backgroundImageView.setHeaderHeight(h); }

    public void setWindowFocusListener(WindowFocusListener windowFocusListener) {
        this.windowFocusListener = windowFocusListener;
    }

    /**
     * FragmentStatePagerAdapter saves and destroys fragments for pages off screen and recreates
     * them through getItem, so every page's state must come from its argument bundle; the weak
     * reference keeps the adapter from holding the activity.
     */
    private static class BoardPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set from propertyChange; the ad page is used only when this is true and the other
         * conditions in getItem and getCount also hold.
         */
        private boolean hasFlurryAd = false;
        /**
         * A learning number from 1 to the learnings count, or -1 for none; given to the cover
         * fragment.
         */
        private int learningPosition = -1;
        private WeakReference<BoardActivity> mActivity = null;
        private List<Learning> learnings = new ArrayList<Learning>();
        /**
         * Tracks the page the pager last reported as primary through setPrimaryItem.
         */
        private Fragment mCurrentFragment;
        /**
         * Starts from the stored preference and is set true as soon as a hint is scheduled, so
         * finishUpdate schedules at most once per adapter.
         */
        private boolean hasShownHint;

        public BoardPagerAdapter(FragmentManager fm, BoardActivity activity) {
            super(fm);
            mActivity = new WeakReference<BoardActivity>(activity);

            hasShownHint = activity.getPreferences(MODE_PRIVATE)
                .getBoolean(HINT_SHOWN_KEY, false);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            // This condition is repeated in getCount and must stay identical there, otherwise the
            // page count and the page contents would describe different layouts.
            if(hasFlurryAd && learnings.size()>Dalvivo.getInstance().getAdPosition() && mActivity.get().board != null && !mActivity.get().board.isPremium()) {
                frag = getItemWithAd(position);
            } else {
                frag = getItemNoAd(position);
            }
            return frag;
        }

        /**
         * Example with the ad position 3 and 5 learnings (8 pages): 0 is the cover, 1 and 2 show
         * indexes 0 and 1, 3 is the ad, 4 to 6 show indexes 2 to 4, and 7 is the outro.
         */
        private Fragment getItemWithAd(int position) {
            Fragment frag;
            if(position == 0) {
                Bundle args = new Bundle();
                args.putBoolean("com.dalvivo.FromPurchase", mActivity.get().openFromPurchase);
                args.putString("com.dalvivo.extra.BoardId", mActivity.get().boardId);
                args.putInt("com.dalvivo.LearningPosition", learningPosition);
                frag = Fragment.instantiate(mActivity.get(), BoardCoverFragment.class.getName(), args);
            } else if(position == learnings.size() + 2) {
                Bundle args = new Bundle();
                args.putString("com.dalvivo.extra.BoardId", mActivity.get().boardId);
                args.putString("com.dalvivo.ParentResourceName", "boards");
                args.putString("com.dalvivo.ParentResourceId", mActivity.get().boardId);
                args.putString("com.dalvivo.ResourceName", "recommendations");
                frag = Fragment.instantiate(mActivity.get(), BoardOutroFragment.class.getName(), args);
            } else if (position == Dalvivo.getInstance().getAdPosition()) {
                Bundle args = new Bundle();
                frag = Fragment.instantiate(mActivity.get(), FlurryAdsFragment.class.getName(), args);
            } else {
                Log.v(TAG, "getItemWithAd(" + position + ")");
                int learningIndex;
                // Past the ad page the pager position is ahead of the list index by two, the cover
                // and the ad; before it by one.
                if(position>Dalvivo.getInstance().getAdPosition()) {
                    learningIndex = position - 2;
                } else {
                    learningIndex = position - 1;
                }
                Log.v(TAG, "learningIndex(" + learningIndex + ")");

                int learningPos;
                // The learning number shown to the user skips the ad page, so position 4 in the
                // example above is learning 3.
                if(position>Dalvivo.getInstance().getAdPosition()) {
                    learningPos = position - 1;
                } else {
                    learningPos = position;
                }

                Learning learning = learnings.get(learningIndex);

                Bundle args = new Bundle();
                args.putString("com.dalvivo.Learning", learning.toJson());
                args.putInt("com.dalvivo.LearningPosition", learningPos);
                // Uses the board's total once it has loaded, and the number of learnings loaded so
                // far before that.
                args.putInt("com.dalvivo.LearningCount", mActivity.get().board == null ? learnings.size() : mActivity.get().board.learningCount);
                frag = Fragment.instantiate(mActivity.get(), LearningFragment.class.getName(), args);
            }
            return frag;
        }

        /**
         * Layout of learnings.size()+2 pages: the cover at 0, learning index position-1 at
         * positions 1 to size, and the outro at size+1; the position doubles as the learning
         * number.
         */
        private Fragment getItemNoAd (int position) {
            Fragment frag;
            if(position == 0) {
                Bundle args = new Bundle();
                args.putBoolean("com.dalvivo.FromPurchase", mActivity.get().openFromPurchase);
                args.putString("com.dalvivo.extra.BoardId", mActivity.get().boardId);
                args.putInt("com.dalvivo.LearningPosition", learningPosition);
                frag = Fragment.instantiate(mActivity.get(), BoardCoverFragment.class.getName(), args);
            } else if(position == learnings.size() + 1) {
                Bundle args = new Bundle();
                args.putString("com.dalvivo.extra.BoardId", mActivity.get().boardId);
                args.putString("com.dalvivo.ParentResourceName", "boards");
                args.putString("com.dalvivo.ParentResourceId", mActivity.get().boardId);
                args.putString("com.dalvivo.ResourceName", "recommendations");
                frag = Fragment.instantiate(mActivity.get(), BoardOutroFragment.class.getName(), args);
            } else {
                Log.v(TAG, "getItemWithNoAd(" + position + ")");
                int learningIndex = position - 1;
                Log.v(TAG, "learningIndex(" + learningIndex + ")");

                Learning learning = learnings.get(learningIndex);

                Bundle args = new Bundle();
                args.putString("com.dalvivo.Learning", learning.toJson());
                args.putInt("com.dalvivo.LearningPosition", position);
                args.putInt("com.dalvivo.LearningCount", mActivity.get().board == null ? learnings.size() : mActivity.get().board.learningCount);
                frag = Fragment.instantiate(mActivity.get(), LearningFragment.class.getName(), args);
            }
            return frag;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if(mCurrentFragment != object) {
                // Remembers the page the pager shows as primary, returned by getCurrentFragment.
                mCurrentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Answering POSITION_NONE for every page makes the next notifyDataSetChanged destroy
            // and recreate them all; otherwise the default keeps existing fragments.
            if(learningPosition == 1) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public int getCount() {
            // Before any learnings arrive, only the cover page exists; inside the later branches
            // the size is already known to be positive.
            if(learnings.size() == 0) {
                return 1;
            } else if (hasFlurryAd && learnings.size()>Dalvivo.getInstance().getAdPosition() && mActivity.get().board != null && !mActivity.get().board.isPremium()) {
                // Adds the cover, the outro and the ad page to the learnings.
                return learnings.size() > 0 ? learnings.size() + 3 : 1;
            } else {
                // Adds only the cover and the outro.
                return learnings.size() > 0 ? learnings.size() + 2 : 1;
            }

        }

        public void setHasFlurryAd(boolean hasFlurryAd) {
            // Notifies so the pager re-reads getCount and switches between the two layouts.
            this.hasFlurryAd = hasFlurryAd;
            notifyDataSetChanged();
        }

        public void setLearnings(List<Learning> learnings) {
            // The given list replaces the current one as a whole, without copying; the pager then
            // re-reads the count and pages.
            this.learnings = learnings;
            notifyDataSetChanged();
        }

        public void setLearningPosition(int learningPosition) {
            // Accepts only learning numbers from 1 to the list size; with 5 learnings, 5 is kept
            // while 0 or 6 become -1.
            if(learningPosition > 0 && learningPosition < learnings.size()+1) {
                this.learningPosition = learningPosition;
            } else {
                this.learningPosition = -1;
            }
        }

        /**
         * Nudges the given page 80 pixels left in 150 ms, then bounces it back over 600 ms,
         * hinting that the pager can be swiped.
         */
        private void showHint(final View child) {
            Animation hide = new TranslateAnimation(0f, -80f, 0f, 0f);
            hide.setDuration(150);

            final Animation show = new TranslateAnimation(-80f, 0f, 0f, 0f);
            show.setDuration(600);
            show.setInterpolator(new BounceInterpolator());

            hide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Starting the return from the end callback makes the two animations run one
                    // after the other instead of at once.
                    child.startAnimation(show);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            child.startAnimation(hide);
            // Asks the pager to redraw so the animated child is drawn right away.
            mActivity.get().viewPager.invalidate();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after every pager update, so the checks below decide whether this is the moment
            // to schedule the hint.
            super.finishUpdate(container);

            final View child = mActivity.get()
                                        .viewPager.getChildAt(1);

            // Schedules only while the cover is showing, the hint has not been scheduled yet, and
            // the second pager child exists and has been laid out with a height.
            if(mActivity.get()
                        .viewPager.getCurrentItem() == 0
                && !hasShownHint
                && child != null
                && child.getHeight() > 0) {

                // Set before scheduling so later updates do not create a second timer.
                hasShownHint = true;
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, so the animation is posted to
                        // the UI thread.
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showHint(child);
                            }
                        });
                    }
                };
                mActivity.get().hintTimer = new Timer();

                // First hint after 2 seconds, then again every 3 seconds until a scroll or
                // onDestroy cancels the timer.
                mActivity.get().hintTimer.scheduleAtFixedRate(task, 2000, 3000);
            }
        }
    }

    /**
     * Callbacks for loader 1; each result list is expected to hold the single requested board.
     */
    private LoaderManager.LoaderCallbacks<List<Board>> getBoardLoader() {
        return new LoaderManager.LoaderCallbacks<List<Board>>() {
            @Override
            public android.content.Loader<List<Board>> onCreateLoader(int id, Bundle args) {
                // Create the request object
                Request<Board> request = Board.createRequest(boardId);

                // Return a new ModelLoader
                return new ModelLoader<Board>(BoardActivity.this, request);
            }

            @Override
            public void onLoadFinished(android.content.Loader<List<Board>> loader, List<Board> data) {
                // An empty result leaves the board null, so the adapter keeps its layout without
                // an ad and learnings report the loaded count.
                if(data.size()>0) {
                    board = data.get(0);

                    // The board's colour bitmap goes on the background before either download
                    // finishes.
                    backgroundImageView.setColorBitmap(board.getColorBitmap());

                    // Prepare Response Listeners
                    ResponseListenerImpl listener = new ResponseListenerImpl(BoardActivity.this, 0);
                    ResponseListenerImpl blurredListener = new ResponseListenerImpl(BoardActivity.this, 1);

                    // Both requests cap width and height at the screen width and decode as
                    // RGB_565, which uses two bytes per pixel instead of four.
                    ImageRequest imgRequest = new ImageRequest(
                            board.w583ImageUrl()
                            , listener
                            , getResources().getDisplayMetrics().widthPixels
                            , getResources().getDisplayMetrics().widthPixels
                            , Bitmap.Config.RGB_565, listener);
                    ImageRequest blurredImgRequest = new ImageRequest(board.blurredImageUrl()
                            , blurredListener
                            , getResources().getDisplayMetrics().widthPixels
                            , getResources().getDisplayMetrics().widthPixels
                            , Bitmap.Config.RGB_565, blurredListener);

                    requestQueue.add(imgRequest);
                    requestQueue.add(blurredImgRequest);
                    // The page count and contents depend on the board, through its premium flag
                    // and learning total, so the pager must re-read them now.
                    pagerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLoaderReset(android.content.Loader<List<Board>> loader) {}
        };
    }

    /**
     * Callbacks for loader 0; each new loader is fixed to the learnings page that
     * learningPageNumber held when it was created.
     */
    private LoaderManager.LoaderCallbacks<List<Learning>> getLearningLoader() {
        return new LoaderManager.LoaderCallbacks<List<Learning>>() {
            @Override
            public android.content.Loader<List<Learning>> onCreateLoader(int id, Bundle args) {
                Request<Learning> request = new AssociatedCollectionRequest<Learning>(Learning.class
                    , "boards"
                    , boardId
                    , "learnings");
                return new ModelLoader<Learning>(BoardActivity.this, request, learningPageNumber);
            }

            @Override
            public void onLoadFinished(android.content.Loader<List<Learning>> loader, List<Learning> data) {
                // Whatever list the loader delivers replaces the adapter's list.
                pagerAdapter.setLearnings(data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<List<Learning>> loader) { }

        };
    }

    /**
     * Position is a page's offset from the centre: 0 is centred, -1 is one page to the left, 1 is
     * one page to the right.
     */
    private class DepthPageTransformer implements ViewPager.PageTransformer {
        private float MIN_SCALE = 0.85f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            Object tag = view.getTag();
            // The page tagged as the cover is not moved; its position fades the sharp background
            // instead, for example 0.5 alpha at -0.5, and 0 once it is a full page or more to the
            // left.
            if(tag != null && tag.equals("cover")) {
                float alpha = Math.max(position+1, 0);
                backgroundImageView.setNonBlurAlpha(alpha);
            } else {
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.setAlpha(0);

                } else if (position <= 0) { // [-1,0]
                    // Fade the page out, keep it in place and scale it down (between MIN_SCALE and 1)
                    view.setAlpha(1 + position);
                    // Cancels the pager's own slide so the leaving page stays put; at -0.5 it has
                    // alpha 0.5, shifts right by half its width and scales to 0.925.
                    view.setTranslationX(pageWidth * -position);
                    float scaleFactor = MIN_SCALE
                            + (1 - MIN_SCALE) * (1 - Math.abs(position));
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);

                } else if (position <= 1) { // (0,1]
                    // Use the default slide transition
                    view.setAlpha(1);
                    // Resets values a page may keep from an earlier pass through the range to the
                    // left.
                    view.setTranslationX(0);
                    view.setScaleX(1);
                    view.setScaleY(1);

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.setAlpha(0);
                }
            }
        }
    }

    /**
     * Gives one image request both its success and error callbacks; the weak reference keeps
     * queued requests from holding the activity.
     */
    private static class ResponseListenerImpl implements Response.Listener<Bitmap>, Response.ErrorListener {
        WeakReference<BoardActivity> mActivity = null;
        int mType = 0;

        public ResponseListenerImpl(BoardActivity activity, int type) {
            mActivity = new WeakReference<BoardActivity>(activity);
            mType = type;
        }

        @Override
        public void onResponse(Bitmap response) {
            // Skips the response once onDestroy has cleared the background view or the activity is
            // gone.
            if(mActivity.get() != null && mActivity.get().backgroundImageView != null) {
                if(mType==0) {
                    mActivity.get().backgroundImageView.setImageBitmap(response);
                    // Only the sharp image hides the progress view; the blurred one never does.
                    mActivity.get().progress.setVisibility(View.GONE);
                } else {
                    mActivity.get().backgroundImageView.setBlurredImageBitmap(response);
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors for the blurred image are ignored; a failed sharp image shows the no-image
            // text and hides the progress bar.
            if(mType==0) {
                if(mActivity.get() != null) {
                    mActivity.get().noImageTextView.setVisibility(View.VISIBLE);
                    mActivity.get().progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the prefetched ad-list property matters here; its new value is the number of ads
        // prefetched.
        if("PrefetchedAdList".equals(event.getPropertyName())) {
            // Any positive count turns on the ad page, and zero turns it off; each call notifies
            // the pager.
            if((Integer) event.getNewValue() > 0) {
                pagerAdapter.setHasFlurryAd(true);

            } else {
             pagerAdapter.setHasFlurryAd(false);

            }
        }

    }
}
