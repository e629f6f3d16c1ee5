/*
 * Runs BoardActivity under Robolectric, with boards opened from Explore's first row or through
 * deep links. The pager shows a cover, one page per learning, an ad page on longer free boards,
 * and an outro. The tests check page texts, the cover's table of contents, and how the page count
 * grows as more learnings load. They also check where buttons lead, how the curator avatar is
 * drawn, and that request threads end after the screen closes. Helpers from ExploreTest click,
 * scroll, wait and open deep links, and Host.settle lets queued work finish between steps.
 */
package com.dalvivo.ui;

import static com.dalvivo.ui.ExploreTest.boards;
import static com.dalvivo.ui.ExploreTest.click;
import static com.dalvivo.ui.ExploreTest.deepLink;
import static com.dalvivo.ui.ExploreTest.later;
import static com.dalvivo.ui.ExploreTest.pager;
import static com.dalvivo.ui.ExploreTest.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.model.Learning;
import com.dalvivo.model.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A board opened from the explore screen, its pages and where they lead. */
public class BoardTest extends HostTest {
	/** Opens a board of the first row of What's New: tile1 is Python Basics, tile2 Data Science Toolkit. */
	static BoardActivity openBoard(int tile) {
		// Tab 1's list holds What's New; the tile id picks which board in its first row is tapped.
		ExploreActivity explore = ExploreTest.explore();
		ListView list = (ListView) ExploreTest.tab(explore, 1).findViewById(android.R.id.list);
		list.getChildAt(0).findViewById(tile).performClick();
		Host.settle();
		return (BoardActivity) Host.next();
	}

	static ViewPager pages(Activity board) {
		return pager(board, R.id.view_pager);
	}

	/** Swipes to a page and returns its fragment. */
	static Fragment page(Activity board, int position) {
		ViewPager pager = pages(board);
		// Settling after setCurrentItem lets the pager create the page. instantiateItem then
		// returns the fragment the adapter already holds for that position.
		pager.setCurrentItem(position);
		Host.settle();
		return (Fragment) pager.getAdapter().instantiateItem(pager, position);
	}

	static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// The adapter's count includes header views, so reading starts after them. Rows without a
		// view of that id are skipped.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(id) != null) {
				texts.add(((TextView) row.findViewById(id)).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void boardShowsCoverLearningPagesAndOutroAndPagesInMore() {
		BoardActivity board = openBoard(R.id.tile1);
		Fragment cover = page(board, 0);
		assertEquals("Python Basics", text(cover, R.id.title_view));
		assertEquals("A hand-picked board about python basics.", text(cover, R.id.description));
		assertEquals("Ada Curator", text(cover, R.id.curator_name));
		ListView toc = (ListView) cover.getView().findViewById(R.id.board_toc);
		List<String> numbers = rows(toc, R.id.position_view);
		assertEquals(Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10"), numbers);
		assertEquals("Lesson 2: Variables and types", rows(toc, R.id.title_view).get(1));

		// The cover is page 0, so table row 2 opens page 2 while no ad page comes before it.
		click(toc, 2);
		assertEquals(2, pages(board).getCurrentItem());
		Fragment learning = page(board, 2);
		// The wait lets delayed work, such as the image load, finish.
		later(500);
		assertEquals("Lesson 2: Variables and types", text(learning, R.id.title));
		assertEquals("2 of 23", text(learning, R.id.text_view_position));
		assertEquals("www.youtube.com", text(learning, R.id.text_view_source));
		assertTrue(ExploreTest.loaded((ImageView) learning.getView().findViewById(R.id.image_view)));

		// 13 pages are the cover, 10 learnings, the ad and the outro. Scrolling the table loads 10
		// more learnings (23 pages). Swiping to page 7 loads the last 3: 1 + 23 + 1 + 1 = 26
		// pages.
		assertEquals(13, pages(board).getAdapter().getCount());
		scrollToEnd(toc);
		assertEquals(20, rows(toc, R.id.position_view).size());
		assertEquals(23, pages(board).getAdapter().getCount());
		page(board, 7);
		assertEquals(26, pages(board).getAdapter().getCount());
		assertEquals(23, rows(toc, R.id.position_view).size());

		// Page 25 is the last of the 26, the outro.
		Fragment outro = page(board, 25);
		assertTrue(outro instanceof BoardOutroFragment);
		assertEquals("Ada Curator", text(outro, R.id.curator_name));
		assertEquals("Teaches programming and data science", text(outro, R.id.user_summary_job_description));
		List<String> recommended = boards(outro.getView());
		assertEquals(9, recommended.size());
		assertTrue(recommended.contains("Advanced Python Patterns"));
	}

	/**
	 * Checks the button's label, taps it, waits a second, and returns the intent that the board
	 * screen started.
	 */
	static Intent viewOriginal(Activity board, int position, String button) {
		Fragment learning = page(board, position);
		assertEquals(button, text(learning, R.id.button_view));
		learning.getView().findViewById(R.id.button_view).performClick();
		later(1000);
		return shadowOf(board).getNextStartedActivity();
	}

	@Test
	public void viewOriginalOpensTheWebPageInTheAppAndVideosOutside() {
		BoardActivity board = openBoard(R.id.tile1);
		// A web page opens inside the app in LearningActivity. Videos on pages 2 and 6 open
		// outside with ACTION_VIEW; page 6 lies past the ad page at 4.
		Intent web = viewOriginal(board, 1, board.getString(R.string.button_view_original));
		assertEquals(LearningActivity.class.getName(), web.getComponent().getClassName());
		Activity page = Host.launch(LearningActivity.class, web);
		// The WebView is the first child of the fragment container.
		WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.fragment)).getChildAt(0);
		assertEquals("https://docs.example.org/lesson-1-installing-python", shadowOf(view).getLastLoadedUrl());

		Intent video = viewOriginal(board, 2, board.getString(R.string.button_watch_video));
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://www.youtube.com/watch?v=yt102", video.getDataString());
		Intent hosted = viewOriginal(board, 6, board.getString(R.string.button_watch_video));
		assertEquals(Intent.ACTION_VIEW, hosted.getAction());
		assertEquals("http://media-host.example/videos/hv105.mp4", hosted.getDataString());
	}

	@Test
	public void curatorsOfABoardWithCollaboratorsOrTheOwnersProfile() {
		BoardActivity board = openBoard(R.id.tile2);
		Fragment cover = page(board, 0);
		// A board with two collaborators shows the owner's name with "& 2 others" and a "+2"
		// badge, and the tap opens the curator list.
		assertEquals("Ada Curator & 2 others", text(cover, R.id.curator_name));
		assertEquals("+2", text(cover, R.id.collaborator_count));
		cover.getView().findViewById(R.id.curator_list).performClick();
		Host.settle();
		Activity curators = Host.next();
		assertTrue(curators instanceof CuratorListActivity);
		assertEquals(Arrays.asList("Grace Collaborator", "Linus Collaborator"),
				rows((ListView) curators.findViewById(android.R.id.list), R.id.name));

		// Board 1 has no collaborators, so the same tap opens the owner's profile, user "2".
		Activity owned = deepLink("http://studyboard.example/boards/1-python-basics");
		page(owned, 0).getView().findViewById(R.id.curator_list).performClick();
		Intent profile = shadowOf(owned).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("com.dalvivo.extra.UserId"));
	}

	@Test
	public void freeBoardShowsTheAdPageAndAPremiumBoardNone() {
		BoardActivity board = openBoard(R.id.tile1);
		// Page 4 of a free board is the ad, so page 5 shows learning 4 of 23.
		Fragment ad = page(board, 4);
		assertTrue(ad instanceof FlurryAdsFragment);
		assertEquals("Learn something new every day", text(ad, R.id.ad_title));
		assertEquals("Dalvivo", text(ad, R.id.ad_sponsor));
		assertEquals("4 of 23", text(page(board, 5), R.id.text_view_position));

		Activity premium = deepLink("http://studyboard.example/boards/3-mastering-watercolor");
		// A premium board has no ad page: 7 pages are the cover, 5 learnings and the outro, so
		// page 4 is learning 4.
		assertEquals(7, pages(premium).getAdapter().getCount());
		assertEquals("4 of 5", text(page(premium, 4), R.id.text_view_position));
	}

	/** The pages of a board as the pager lays them out: learnings as "position:number in title". */
	static String layout(Activity board) {
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pages(board).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Fragment f = adapter.getItem(i);
			String page = f.getClass().getSimpleName().replace("Fragment", "");
			if (f instanceof LearningFragment) {
				// The learning travels in the fragment's arguments as JSON and is parsed back
				// here.
				Learning l = Model.fromJson(f.getArguments().getString("com.dalvivo.Learning"), Learning.class);
				page = f.getArguments().getInt("com.dalvivo.LearningPosition") + ":" + l.title.replaceAll("\\D*(\\d+).*", "$1");
			}
			sb.append(page).append(' ');
		}
		return sb.toString().trim();
	}

	/** Runs the pager's scroll to its end, as the screen's frames would: the pages it left go. */
	static void scrolled(Activity board) {
		later(1000);
		pages(board).computeScroll();
		pages(board).computeScroll();
		Host.settle();
	}

	/** The number of the learning that the cover's list marks as the one left, or 0. */
	static int marked(Activity board) {
		// The search starts at index 1 and returns the first selected learning.
		ListView toc = (ListView) page(board, 0).getView().findViewById(R.id.board_toc);
		for (int i = 1; i < toc.getAdapter().getCount(); i++) {
			if (((Learning) toc.getAdapter().getItem(i)).isSelected) {
				return i;
			}
		}
		return 0;
	}

	@Test
	public void pagerPutsTheAdAtItsPositionOnlyOnLongFreeBoardsAndRowsOpenTheirPages() {
		signIn("reader@example.com", "secret123");
		Activity free = deepLink("http://studyboard.example/boards/1-python-basics");
		// The ad takes page 4, so table row 4 opens page 5. Back returns to the cover, which marks
		// learning 4 as the one left.
		assertEquals("BoardCover 1:1 2:2 3:3 FlurryAds 4:4 5:5 6:6 7:7 8:8 9:9 10:10 BoardOutro", layout(free));
		click((ListView) page(free, 0).getView().findViewById(R.id.board_toc), 4);
		assertEquals(5, pages(free).getCurrentItem());
		scrolled(free);
		free.onBackPressed();
		Host.settle();
		assertEquals(0, pages(free).getCurrentItem());
		assertEquals(4, marked(free));

		Activity premium = deepLink("http://studyboard.example/boards/3-mastering-watercolor");
		// Without an ad page, row 4 opens page 4.
		assertEquals("BoardCover 1:1 2:2 3:3 4:4 5:5 BoardOutro", layout(premium));
		click((ListView) page(premium, 0).getView().findViewById(R.id.board_toc), 4);
		assertEquals(4, pages(premium).getCurrentItem());
		scrolled(premium);
		premium.onBackPressed();
		Host.settle();
		assertEquals(4, marked(premium));

		Activity shortBoard = deepLink("http://studyboard.example/boards/4-jazz-piano-for-beginners");
		// A board with only three learnings gets no ad page.
		assertEquals("BoardCover 1:1 2:2 3:3 BoardOutro", layout(shortBoard));
	}

	/** The circle that the avatar draws with that image, in the image's coordinates. */
	static ShadowCanvas.CirclePaintHistoryEvent circle(CircularImageView avatar, Bitmap image) {
		// Draws the avatar on a Robolectric canvas and reads the first circle it recorded.
		avatar.setImageBitmap(image);
		Canvas canvas = new Canvas();
		avatar.draw(canvas);
		return shadowOf(canvas).getDrawnCircle(0);
	}

	@Test
	public void avatarCirclesTheImagesCentreAndTheBackgroundKeepsTheCallersImage() {
		BoardActivity board = openBoard(R.id.tile1);
		later(500);
		CircularImageView avatar = (CircularImageView) page(board, 0).getView().findViewById(R.id.curator_avatar);
		// The earlier wait lets the cover lay out, so the avatar has a real width.
		int side = avatar.getWidth();
		assertTrue(side > 0);
		ShadowCanvas.CirclePaintHistoryEvent square = circle(avatar, Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
		// For a side × 2·side image the circle sits at the image's centre, (side/2, side), with
		// the same radius as for the square image.
		ShadowCanvas.CirclePaintHistoryEvent tall = circle(avatar, Bitmap.createBitmap(side, 2 * side, Bitmap.Config.ARGB_8888));
		assertEquals(side / 2, tall.centerX, 0.01f);
		assertEquals(side, tall.centerY, 0.01f);
		assertEquals(square.radius, tall.radius, 0.01f);
		// With no image, the circle is drawn without a shader.
		assertNull(circle(avatar, null).paint.getShader());

		BoardBackgroundView background = (BoardBackgroundView) board.findViewById(R.id.background_image_view);
		Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// Removing the view and adding it back detaches and reattaches it; the caller's bitmap
		// must not be recycled by that.
		background.setImageBitmap(image);
		ViewGroup parent = (ViewGroup) background.getParent();
		int at = parent.indexOfChild(background);
		parent.removeView(background);
		parent.addView(background, at);
		assertFalse(image.isRecycled());
	}

	/** Live request threads, each given a moment to end. */
	static int requestThreads() throws InterruptedException {
		// Waits up to half a second on each request thread, so a thread that is ending is not
		// counted.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof NetworkDispatcher) {
				t.join(500);
				n += t.isAlive() ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void aClosedBoardLeavesNoRequestThreadsRunning() throws InterruptedException {
		signIn("reader@example.com", "secret123");
		deepLink("http://studyboard.example/boards/1-python-basics");
		// Closing every screen first makes the count a baseline; opening and closing the board
		// again must not raise it.
		Host.finishAll();
		int before = requestThreads();
		deepLink("http://studyboard.example/boards/1-python-basics");
		Host.finishAll();
		assertEquals(before, requestThreads());
	}
}
