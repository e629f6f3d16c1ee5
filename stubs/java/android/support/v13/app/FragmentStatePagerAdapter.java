// Stand-in for support-v13's FragmentStatePagerAdapter: one framework Fragment per page, kept through the FragmentManager.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A page that leaves the pager is removed from the FragmentManager; its saved state comes back
 * when the page is made again.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction;
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	private Fragment mCurrentPrimaryItem;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = position < mFragments.size() ? mFragments.get(position) : null;
		if (fragment != null) {
			return fragment;
		}
		fragment = getItem(position);
		Fragment.SavedState state = position < mSavedState.size() ? mSavedState.get(position) : null;
		if (state != null) {
			fragment.setInitialSavedState(state);
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		set(mFragments, position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		set(mSavedState, position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < mFragments.size()) {
			mFragments.set(position, null);
		}
		transaction().remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			// Unlike support-v13, which calls executePendingTransactions and lets its
			// IllegalStateException propagate, this stub swallows that exception and leaves the
			// commit for the manager's next pass.
			try {
				mFragmentManager.executePendingTransactions();
			} catch (IllegalStateException e) {
				// The manager is already running its transactions (a page changed from inside a
				// fragment callback); it runs this one on its next pass.
			}
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// This stub always returns a Bundle; support-v13 returns null when no page state or
		// fragment was saved.
		Bundle state = new Bundle();
		state.putParcelableArrayList("states", new ArrayList<Fragment.SavedState>(mSavedState));
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				mFragmentManager.putFragment(state, "f" + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		mSavedState.clear();
		mFragments.clear();
		ArrayList<Fragment.SavedState> states = bundle.getParcelableArrayList("states");
		if (states != null) {
			mSavedState.addAll(states);
		}
		for (String key : bundle.keySet()) {
			if (key.startsWith("f")) {
				Fragment fragment = mFragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					fragment.setMenuVisibility(false);
					set(mFragments, Integer.parseInt(key.substring(1)), fragment);
				}
			}
		}
	}

	private FragmentTransaction transaction() {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		return mCurTransaction;
	}

	private static <T> void set(ArrayList<T> list, int position, T value) {
		while (list.size() <= position) {
			list.add(null);
		}
		list.set(position, value);
	}
}
