/*
 * Shows a three-page swipeable splash pager on the login screen, with a dot indicator, a progress
 * bar for authentication and a button that signs in as a guest. The adapter inflates each page on
 * demand: page 1 hands its CoolPeopleView to the fragment and page 2 fills a row of board tiles,
 * and onPageScrolled then animates those two views from the scroll offset. The pager position
 * travels through savedPosition: onSaveInstanceState writes it, onCreate reads it back, and
 * onResume applies it once the view exists. onAuthStart shows the progress bar, and the success
 * and error callbacks hide it before passing the result on to LoginFragment.
 */
package com.dalvivo.ui.auth;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.R;
import com.dalvivo.ui.DalvivoOnTouchListener;
import com.dalvivo.util.DalvivoTracker;
import com.dalvivo.util.Log;
import com.dalvivo.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

public class LoginSplashFragment
        extends LoginFragment
        implements ViewPager.OnPageChangeListener {

    private static final String TAG = "LoginSplashFragment";
    /**
     * Bundle key under which onSaveInstanceState records whether the fragment was hidden, so
     * onCreate can hide it again.
     */
    private static final String HIDDEN = "hidden";

    private SplashAdapter splashAdapter;
    private CirclePageIndicator indicator;
    private ProgressBar progressIndicator;
    private CoolPeopleView coolPeople;
    /**
     * Width in pixels of each board tile, set by instantiateCoolBoards before any tile is built
     * and read by instantiateCoolBoard for the tile's layout width.
     */
    private float tileWidth;
    private LinearLayout coolBoards;

    private ViewPager viewPager;
    /**
     * Starts at 0, so a fresh fragment opens on the first splash page.
     */
    private int savedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashAdapter = new SplashAdapter();

        // Restore the pager position and hide this fragment again if it was
        // hidden when its state was saved.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; without it the pager
            // falls back to page 0.
            savedPosition = savedInstanceState.getInt("scroll_pos", 0);
            if (savedInstanceState.getBoolean(HIDDEN, false))
                getFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_splash, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(splashAdapter);

        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        // The indicator is bound to the pager and passes the pager's scroll events on to this
        // fragment, which drives the animations in onPageScrolled.
        indicator.setOnPageChangeListener(this);

        progressIndicator = (ProgressBar)  view.findViewById(R.id.progress_indicator);

        // The "skip button" skips the whole signup/login process
        // and instead signs up as a guest.
        Button skipButton = (Button) view.findViewById(R.id.button_skip);
        skipButton.setOnTouchListener(new DalvivoOnTouchListener());
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authenticator.loginOrSignupGuest();
                // Records one skip in the registration category, with a value of 1.
                DalvivoTracker.getInstance().sendEvent(DalvivoTracker.CATEGORY_REGISTRATION, DalvivoTracker.ACTION_SIGN_UP, DalvivoTracker.LABEL_SKIP, 1L);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied here rather than in onCreateView, so both a restored position and one saved
        // before the view was rebuilt are shown on each resume; the value always comes from
        // getCurrentItem, so it lies between 0 and 2.
        viewPager.setCurrentItem(savedPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // viewPager is null between onDestroyView and the next onCreateView; in that case the
        // position key is left out and a later restore falls back to page 0.
        if (viewPager != null) {
            savedPosition = viewPager.getCurrentItem();
            outState.putInt("scroll_pos", savedPosition);
        }

        // Always saved, so onCreate can decide whether to hide the fragment again.
        outState.putBoolean(HIDDEN, isHidden());
    }

    @Override
    public void onDestroyView() {
        // Clearing these references lets the null checks in onPageScrolled skip animation while no
        // view exists.
        coolPeople = null;
        viewPager = null;
        super.onDestroyView();
    }

    private class SplashAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Three fixed pages, one for each layout chosen in instantiateItem.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key object, so an identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager only asks for positions below getCount, so one of the three cases always
            // replaces this 0.
            int layoutResourceId = 0;
            switch (position) {
                case 0:
                    layoutResourceId = R.layout.view_login_splash1;
                    break;
                case 1:
                    layoutResourceId = R.layout.view_login_splash2;
                    break;
                case 2:
                    layoutResourceId = R.layout.view_login_splash3;
                    break;
            }

            // Inflated with no parent; the next line attaches it to the pager.
            View view = View.inflate(getActivity(), layoutResourceId, null);
            viewPager.addView(view);

            if (position == 1) {
                // Keep the view of cool people, which is animated while the
                // ViewPager scrolls.
                coolPeople = (CoolPeopleView) view.findViewById(R.id.cool_people);
            } else if (position == 2) {
                // Instantiates the Boards on the last splash page
                coolBoards = (LinearLayout) view.findViewById(R.id.cool_boards);
                // Runs each time page 2 is inflated, filling the freshly inflated row that
                // coolBoards now points to, so tiles never pile up in an old row.
                instantiateCoolBoards();
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView done in instantiateItem for this page.
            viewPager.removeView((View) object);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Animate the splash pages as the user scrolls.

        // 'positionOffset' is value from [0..1) (left to right).

        switch (position) {
            case 0:
                // Spread the cool people according to the scroll offset.
                if (coolPeople != null) {
                    // position 0 means the pager sits between pages 0 and 1. Example on a
                    // 1080-pixel-wide pager halfway through the swipe: positionOffset 0.5 and
                    // positionOffsetPixels 540 give a spread of 0.5 and an offset of 540 - 1080 =
                    // -540.
                    coolPeople.setImageSpread(1 - positionOffset,
                            positionOffsetPixels - viewPager.getWidth());
                }
                break;
            case 1:
                // See above
                if (coolPeople != null) {
                    // Between pages 1 and 2 the spread runs from 1 down toward 0 as page 2 comes
                    // in, with no extra offset.
                    coolPeople.setImageSpread(1 - positionOffset, 0);
                }

                // Adds a "slide-in" effect to the row of Board tiles on the
                // last splash page by translating it with the scroll offset.
                if (coolBoards != null) {
                    // Both axes move from minus the pager width toward 0 as page 2 slides in; on a
                    // 1080-pixel pager at 270 pixels of scroll the row sits 810 pixels up and to
                    // the left.
                    coolBoards.setTranslationY(positionOffsetPixels - viewPager.getWidth());
                    coolBoards.setTranslationX(positionOffsetPixels - viewPager.getWidth());
                }
            default:
                break;
        }
    }

    /**
     * Neither page selection nor scroll state needs handling; these empty bodies only satisfy the
     * listener interface.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /*
      Inflates a view with the view_board_tile layout for the passed in parameters
      and adds it to the row of boards.
     */
    private void instantiateCoolBoard(int image, String title, String curatorName) {
        // Inflated without a parent, so the layout params are set by hand on the next lines.
        RelativeLayout tile = (RelativeLayout) View.inflate(getActivity(), R.layout.view_board_tile, null);
        // tileWidth is truncated to whole pixels.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        tile.setLayoutParams(layoutParams);

        ImageView imageView = (ImageView) tile.findViewById(R.id.image_view);
        // Decoding a large drawable can run out of memory; the error is logged and the tile is
        // still added, just without its image.
        try {
            imageView.setImageDrawable(getResources().getDrawable(image));
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError - instantiateCoolBoard");
        }

        TextView titleView = (TextView) tile.findViewById(R.id.title);
        titleView.setText(title);

        TextView curatorNameView = (TextView) tile.findViewById(R.id.curator_name);
        curatorNameView.setText(curatorName);

        coolBoards.addView(tile);

        // instantiate space after each tile so that you don't need so many elements
        // in xml layout
        instantiateSpace();
    }

    // Just adds space between the inflated board_tile elements
    private void instantiateSpace() {
        Space space = new Space(getActivity());
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(24, ViewGroup.LayoutParams.WRAP_CONTENT);
        space.setLayoutParams(params);
        coolBoards.addView(space);
    }

    // Add a few spaces and a few tiles as hardcoded fields
    private void instantiateCoolBoards() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half the display width minus Util.dpToPix(24). Example: on a 1080-pixel-wide display
        // where that call returns 72, each tile is 540 - 72 = 468 pixels wide.
        tileWidth = metrics.widthPixels / 2.0F - Util.dpToPix(24, getActivity());

        // A leading space, so the row starts with a gap as well as having one after every tile.
        instantiateSpace();

        instantiateCoolBoard(R.drawable.board0,
                "Design Thinking", "Dana Moore");

        instantiateCoolBoard(R.drawable.board1,
                "The Great State of Alaska", "Lena Brooks");

        instantiateCoolBoard(R.drawable.board2,
                "Black Rhinoceros: Near Extinction", "BBC Worldwide");

        instantiateCoolBoard(R.drawable.board3,
                "Macrobiotic Principles and Superfoods", "Marco Ellison");

        instantiateCoolBoard(R.drawable.board4,
                "What is the Legacy and Future of NASA?", "Discovery");
    }

    @Override
    public void onAuthStart() {
        // Only shows the bar; nothing is passed on to LoginFragment here.
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAuthSuccess(String body, Dalvivo.Type authType) {
        progressIndicator.setVisibility(View.GONE);
        // The bar is hidden first, then LoginFragment handles the result.
        super.onAuthSuccess(body, authType);
    }

    @Override
    public void onAuthError(String error) {
        progressIndicator.setVisibility(View.GONE);
        // The bar is hidden first, so it does not stay visible after the error is handed on.
        super.onAuthError(error);
    }
}
