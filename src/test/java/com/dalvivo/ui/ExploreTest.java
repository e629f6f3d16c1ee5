/*
 * Robolectric tests of the explore screen: its tab pager, the boards each tab lists compared with
 * the server's state, paging as lists scroll, drilling into categories, the navigation drawer,
 * deep links, search and the build-info menu. Tests launch activities through Host and call
 * Host.settle after each action, so posted work and server replies finish before the asserts run.
 * The helpers read what the screen shows (tab, titles, boards, featured) and what the server holds
 * (serverBoards), so a test can compare the two lists in order. In this file, server state is only
 * read or changed while holding its monitor. The test that adds boards removes them again in a
 * finally block.
 */
package com.dalvivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.model.Board;
import com.dalvivo.server.State;
import com.dalvivo.ui.auth.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The explore screen that the app opens after sign-in, and what it leads to. */
public class ExploreTest extends HostTest {
	/**
	 * Signs in before launching with a MAIN intent. Without the sign-in, the same launch first
	 * shows a screen with a skip button, which the drawer test relies on.
	 */
	static ExploreActivity explore() {
		signIn("reader@example.com", "secret123");
		return Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	static ViewPager pager(Activity activity, int id) {
		return (ViewPager) activity.findViewById(id);
	}

	/** Selects a tab as a swipe would and returns the view of its fragment. */
	static View tab(Activity activity, int index) {
		ViewPager pager = pager(activity, R.id.explore_pager);
		pager.setCurrentItem(index);
		Host.settle();
		// Each page keeps its title in its fragment's arguments, so the fragment for this index is
		// found by matching the page title. The fragment manager can also hold the fragments of
		// other pages.
		String title = pager.getAdapter().getPageTitle(index).toString();
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f.getArguments() != null && title.equals(f.getArguments().getString("com.dalvivo.FragmentTitle"))) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + title);
	}

	/**
	 * Collects text from every row the adapter can build, not only the rows on screen, because
	 * getView is called with no recycled view for each position. A row may hold two tiles, and a
	 * hidden tile is skipped. A row with no first tile counts only when the row itself is an
	 * enabled TextView.
	 */
	static List<String> titles(ListView list, int id) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			for (int tile : new int[] { R.id.tile1, R.id.tile2 }) {
				View t = row.findViewById(tile);
				if (t != null && t.getVisibility() == View.VISIBLE) {
					titles.add(((TextView) t.findViewById(id)).getText().toString());
				}
			}
			if (row.findViewById(R.id.tile1) == null && row instanceof TextView && row.isEnabled()) {
				titles.add(((TextView) row).getText().toString());
			}
		}
		return titles;
	}

	/**
	 * Reads the board titles from a page's standard list.
	 */
	static List<String> boards(View page) {
		return titles((ListView) page.findViewById(android.R.id.list), R.id.title);
	}

	/** Titles of the server's boards in an explore list, in its order. */
	static List<String> serverBoards(String list) {
		List<String> titles = new ArrayList<String>();
		State state = Host.server().state;
		// The list's order comes from the map's iteration order, so the app must list boards in
		// that same order. The state's monitor is held while reading, as it is for every write to
		// state in these tests.
		synchronized (state) {
			for (State.Board b : state.boards.values()) {
				if (b.lists.contains(list)) {
					titles.add(b.title);
				}
			}
		}
		return titles;
	}

	/**
	 * Reads the Board models behind the grid's adapter, so cells that are not laid out yet are
	 * included.
	 */
	static List<String> featured(GridView grid) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			titles.add(((Board) grid.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	static void scrollToEnd(android.widget.AbsListView list) {
		// Selecting the last position and then settling lets any next-page request the list makes
		// at its end finish before the caller asserts.
		list.setSelection(list.getCount() - 1);
		Host.settle();
	}

	static void click(ListView list, int position) {
		// Passes a freshly built row view, so positions that are off screen can be clicked. The id
		// argument is 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Host.settle();
	}

	/** Lets the main looper's clock run on, for what the app posts with a delay (image batches, animations). */
	static void later(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.settle();
	}

	static boolean loaded(ImageView view) {
		// An image counts as loaded only once a drawable is set and that drawable was not made
		// from the placeholder resource.
		return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.placeholder;
	}

	/** The phone's contacts, none: the Invite Friends tab lies between Essentials and Recommended. */
	public static class NoContacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Returns an empty cursor with the requested columns, so every contacts query sees no
			// rows.
			return new MatrixCursor(columns);
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void exploreTabsShowTheServersBoardsCachedAndPagedOnScroll() {
		// Registers the empty provider under the contacts authority before launch, so the screen
		// reads no contacts.
		Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
		ExploreActivity explore = explore();
		// The pager opens on the second tab, index 1, not on the categories tab at index 0.
		assertEquals(1, pager(explore, R.id.explore_pager).getCurrentItem());

		View whatsNew = tab(explore, 1);
		List<String> all = serverBoards("whitelisted_boards");
		List<String> shown = boards(whatsNew);
		// Before scrolling, only a first page is shown: fewer titles than the server holds, and
		// they are the server's leading titles in order. On failure, the message gives both
		// counts.
		assertTrue(shown.size() + " of " + all.size(), shown.size() < all.size());
		assertEquals(all.subList(0, shown.size()), shown);
		// Scrolling to the end pages in the rest, until all of the server's boards are listed.
		scrollToEnd((ListView) whatsNew.findViewById(android.R.id.list));
		assertEquals(all, boards(whatsNew));
		// The fetched list is also stored locally, as one model_joins row per board under category
		// id '0' and the whitelisted association.
		Cursor joins = Dalvivo.getInstance().getDB().getReadableDatabase().rawQuery("SELECT id FROM model_joins WHERE "
				+ "type = 'boards' AND parent_resource = 'categories' AND parent_id = '0' AND association = ?",
				new String[] { "whitelisted_boards" });
		assertEquals(all.size(), joins.getCount());
		joins.close();

		GridView grid = (GridView) tab(explore, 2).findViewById(R.id.gridView);
		List<String> promoted = serverBoards("promoted_boards");
		List<String> featured = new ArrayList<String>();
		for (int i = 0; i < grid.getCount(); i++) {
			featured.add(((Board) grid.getAdapter().getItem(i)).title);
		}
		// The grid's first page is the first ten promoted boards. Scrolling to the end then loads
		// all of them.
		assertEquals(promoted.subList(0, 10), featured);
		View tile = grid.getAdapter().getView(0, null, grid);
		// Each tile shows its curator's name in upper case after a fixed prefix.
		assertEquals("CURATED BY ADA CURATOR", ((TextView) tile.findViewById(R.id.curator_name)).getText().toString());
		scrollToEnd(grid);
		assertEquals(promoted.size(), grid.getCount());

		// The essentials list matches without scrolling. Index 4 is skipped, and the list at index
		// 5 needs a scroll before every board shows.
		assertEquals(serverBoards("essential_boards"), boards(tab(explore, 3)));
		View recommended = tab(explore, 5);
		scrollToEnd((ListView) recommended.findViewById(android.R.id.list));
		assertEquals(serverBoards("recommended_boards"), boards(recommended));
	}

	@Test
	public void featuredGridAsksForTheNextPageOnceWhileItLoads() {
		State state = Host.server().state;
		// Ten more promoted boards, with ids 9000 to 9009, make the list long enough for a second
		// full page of ten.
		List<String> extra = new ArrayList<String>();
		synchronized (state) {
			for (int i = 0; i < 10; i++) {
				State.Board b = new State.Board();
				b.id = "900" + i;
				b.title = "Extra Featured " + i;
				b.userId = "2";
				b.categoryIds.add("111");
				b.lists.add("promoted_boards");
				state.boards.put(b.id, b);
				extra.add(b.id);
			}
		}
		// The added boards are removed in finally, so other tests that read this server state find
		// it unchanged even if an assert fails.
		try {
			ExploreActivity explore = explore();
			GridView grid = (GridView) tab(explore, 2).findViewById(R.id.gridView);
			List<String> promoted = serverBoards("promoted_boards");
			assertEquals(promoted.subList(0, 10), featured(grid));
			// Two scroll events at the grid's end before the next page arrives ask for that page once
			for (Fragment f : explore.getFragmentManager().getFragments()) {
				// onScroll with first visible 0, ten visible and ten in total reports the grid's
				// end. It is called twice with no settle in between, so the second call comes
				// while the first request is still pending.
				if (f instanceof FeaturedBoardListFragment) {
					((FeaturedBoardListFragment) f).onScroll(grid, 0, 10, 10);
					((FeaturedBoardListFragment) f).onScroll(grid, 0, 10, 10);
				}
			}
			Host.settle();
			// Exactly one more page arrives, giving twenty titles in server order with no page
			// repeated.
			assertEquals(promoted.subList(0, 20), featured(grid));
			scrollToEnd(grid);
			assertEquals(promoted, featured(grid));
		} finally {
			synchronized (state) {
				state.boards.keySet().removeAll(extra);
			}
		}
	}

	@Test
	public void categoriesTabOpensEachCategoryWithTheTabsOfItsDepth() throws InterruptedException {
		ExploreActivity explore = explore();
		// Records the time before the categories tab is shown, so the automatic turn of the
		// featured pager can be timed below.
		long shown = System.currentTimeMillis();
		View page = tab(explore, 0);
		ListView categories = (ListView) page.findViewById(R.id.category_list);
		assertEquals(Arrays.asList("Technology", "Arts", "Business"), titles(categories, 0));
		ViewPager turning = pager(explore, R.id.category_board_pager);
		// The category board pager has five pages and starts on the first.
		assertEquals(5, turning.getAdapter().getCount());
		assertEquals(0, turning.getCurrentItem());

		click(categories, 0);
		// Each category click opens a new ExploreActivity titled with that category. The tab count
		// falls with depth: five for a top category, two for its subcategory and one at the next
		// level down.
		ExploreActivity technology = (ExploreActivity) Host.next();
		assertEquals("Technology", technology.getActionBar().getTitle());
		assertEquals(5, pager(technology, R.id.explore_pager).getAdapter().getCount());
		categories = (ListView) tab(technology, 0).findViewById(R.id.category_list);
		assertEquals(Arrays.asList("Programming", "Data Science"), titles(categories, 0));
		ViewPager featured = pager(technology, R.id.category_board_pager);
		// The featured pager's first child shows a board, and clicking it starts BoardActivity
		// with that board's id.
		assertEquals("Python Basics", ((TextView) featured.getChildAt(0).findViewById(R.id.featured_title)).getText());
		featured.getChildAt(0).performClick();
		Intent board = shadowOf(technology).getNextStartedActivity();
		assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
		assertEquals("1", board.getStringExtra("com.dalvivo.extra.BoardId"));

		click(categories, 0);
		ExploreActivity programming = (ExploreActivity) Host.next();
		assertEquals(2, pager(programming, R.id.explore_pager).getAdapter().getCount());
		click((ListView) tab(programming, 0).findViewById(R.id.category_list), 0);
		ExploreActivity python = (ExploreActivity) Host.next();
		assertEquals("Python", python.getActionBar().getTitle());
		assertEquals(1, pager(python, R.id.explore_pager).getAdapter().getCount());
		assertEquals(Arrays.asList("Python Basics", "Advanced Python Patterns"), boards(tab(python, 0)));

		// Sleeps in real time until 5500 ms have passed since the recorded time; Math.max keeps
		// the sleep from going negative. It then expects the featured pager to have turned from
		// page 0 to page 1 on its own.
		Thread.sleep(Math.max(0, shown + 5500 - System.currentTimeMillis()));
		Host.settle();
		assertEquals(1, turning.getCurrentItem());
	}

	@Test
	public void drawerShowsTheUserAndOpensProfileAndCategories() {
		// Launching without a sign-in first shows a screen with a skip button. Skipping opens the
		// explore screen as a guest, with no user-name header.
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.next().findViewById(R.id.button_skip).performClick();
		Host.settle();
		ExploreActivity guest = (ExploreActivity) Host.next();
		assertNull(guest.findViewById(R.id.user_name));
		// For a guest, drawer position 1 starts login with auth type guest instead of opening a
		// profile.
		click((ListView) guest.findViewById(R.id.left_drawer), 1);
		Intent login = shadowOf(guest).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("guest", login.getStringExtra("com.dalvivo.authType"));

		ExploreActivity explore = explore();
		// Lets the delayed header image loads run before checking that the avatar and cover have
		// replaced the placeholder.
		later(500);
		assertEquals("Riley Reader", ((TextView) explore.findViewById(R.id.user_name)).getText().toString());
		assertTrue(loaded((ImageView) explore.findViewById(R.id.user_avatar)));
		assertTrue(loaded((ImageView) explore.findViewById(R.id.user_cover_photo)));
		ListView drawer = (ListView) explore.findViewById(R.id.left_drawer);
		List<String> items = new ArrayList<String>();
		// Position 0 is left out. From position 1 on come the profile entry, the featured entry,
		// then one entry per top category.
		for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
			items.add(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.menu_text)).getText().toString());
		}
		assertEquals(Arrays.asList(explore.getString(R.string.drawer_my_profile_menu),
				explore.getString(R.string.drawer_featured_menu), "Technology", "Arts", "Business"), items);
		click(drawer, 1);
		Intent profile = shadowOf(explore).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("1", profile.getStringExtra("com.dalvivo.extra.UserId"));
		// The featured entry starts no activity. Position 4, the second category, opens a five-tab
		// explore screen titled with that category.
		click(drawer, 2);
		assertNull(shadowOf(explore).getNextStartedActivity());
		click(drawer, 4);
		ExploreActivity arts = (ExploreActivity) Host.next();
		assertEquals("Arts", arts.getActionBar().getTitle());
		assertEquals(5, pager(arts, R.id.explore_pager).getAdapter().getCount());
	}

	static Activity deepLink(String url) {
		// Each link is launched on the explore screen as a VIEW intent, and Host.next returns the
		// screen it leads to.
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return Host.next();
	}

	@Test
	public void deepLinksOpenTheBoardTheLearningsBoardAndTheUser() {
		signIn("reader@example.com", "secret123");
		// A board path with an id-slug segment opens that board. A learning path under a board
		// opens the board that holds it. A user path opens that user's profile.
		Activity board = deepLink("http://studyboard.example/boards/2-data-science-toolkit");
		assertTrue(board instanceof BoardActivity);
		assertTrue(Host.screen(board).contains("Data Science Toolkit\n"));
		Activity learning = deepLink("http://studyboard.example/boards/1/learnings/105-lesson-5-dictionaries");
		assertTrue(learning instanceof BoardActivity);
		assertTrue(Host.screen(learning).contains("Python Basics\n"));
		Activity user = deepLink("http://studyboard.example/users/2");
		assertTrue(user instanceof ProfileActivity);
		assertTrue(Host.screen(user).contains("Ada Curator\n"));
	}

	static MenuItem searchItem(Activity activity) {
		// Builds a fresh menu through the activity's own onCreateOptionsMenu, then returns the
		// first item whose action view is a SearchView.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no search action");
	}

	@Test
	public void searchFromTheMenuShowsResultsOrTheEmptyState() {
		ExploreActivity explore = explore();
		((SearchView) searchItem(explore).getActionView()).setQuery("python", true);
		Host.settle();
		Activity results = Host.next();
		assertTrue(results instanceof SearchActivity);
		assertEquals("Results for \"python\"", results.getTitle().toString());
		View list = results.findViewById(R.id.fragment);
		assertEquals(Arrays.asList("Python Basics", "Advanced Python Patterns", "Rust for Python Developers"), boards(list));

		((SearchView) searchItem(explore).getActionView()).setQuery("zzzz", true);
		Host.settle();
		Activity none = Host.next();
		assertTrue(boards(none.findViewById(R.id.fragment)).isEmpty());
		assertTrue(Host.screen(none).contains("We couldn't find what you were looking for."));
	}

	@Test
	public void buildInfoMenuShowsServerVersionAndBuild() {
		ExploreActivity explore = explore();
		// The build-info item reports true when it is handled, and it shows a toast giving the
		// server, version and build on three lines.
		assertTrue(shadowOf(explore).clickMenuItem(R.id.build_info));
		assertEquals("server: studyboard.example\nversion: 2.0.7\nbuild: 116", ShadowToast.getTextOfLatestToast());
	}
}
