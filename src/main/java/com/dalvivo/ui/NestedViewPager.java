package com.dalvivo.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager inside another pager. It keeps its own sideways swipes: the outer pager asks
 * canScrollHorizontally before it takes a swipe over, and this pager answers yes while it has
 * more than one page.
 */
public class NestedViewPager extends ViewPager {

    public NestedViewPager(Context context) {
        super(context);
    }

    public NestedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return getAdapter() != null && getAdapter().getCount() > 1;
    }
}
