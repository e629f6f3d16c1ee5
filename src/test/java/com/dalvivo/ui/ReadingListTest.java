/*
 * Robolectric tests of adding a board to the reading list and removing it, from the board screen's
 * cover button, a tile's long press and the board dialog. Guests are checked too: each of these
 * controls, and the buy button, must send them to login. Each toggle test checks the button text
 * or check mark and the server's list (Accounts.readingList), and in some tests also the signed-in
 * user's local readingListBoardIds. member creates and signs in a fresh account, so the reading
 * list starts empty.
 */
package com.dalvivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.server.State;
import com.dalvivo.ui.auth.LoginActivity;

import org.junit.Test;

public class ReadingListTest extends HostTest {
	/**
	 * Id of the board whose explore tile the long-press tests toggle.
	 */
	private static final String FREE_BOARD = "1";
	/** A board of fewer learnings than the ad position: board 1's ad page can be counted before its board loads (BoardActivity). */
	private static final String SHORT_BOARD = "4";

	/**
	 * Returns a freshly created account that is now signed in, with an empty reading list.
	 */
	private State.Account member() {
		State.Account a = Accounts.add(null);
		signIn(a.email, Accounts.PASSWORD);
		return a;
	}

	private static void click(View view) {
		// Settling lets the server call and the view update finish before the asserts.
		view.performClick();
		Host.settle();
	}

	@Test
	public void coverButtonAddsAndRemovesTheBoard() {
		State.Account a = member();
		Activity board = Host.launch(BoardActivity.class, new Intent().putExtra("com.dalvivo.extra.BoardId", SHORT_BOARD));
		Button button = (Button) board.findViewById(R.id.add_to_reading_list);
		// The cover button starts with the add text and shows the in-list text after a tap.
		assertEquals(board.getString(R.string.button_add_reading_list), button.getText().toString());

		click(button);
		assertEquals(board.getString(R.string.button_in_reading_list), button.getText().toString());
		assertTrue(Accounts.readingList(a.id).contains(SHORT_BOARD));
		assertTrue(Dalvivo.getCurrentUser().readingListBoardIds.contains(SHORT_BOARD));

		click(button);
		assertEquals(board.getString(R.string.button_add_reading_list), button.getText().toString());
		assertFalse(Accounts.readingList(a.id).contains(SHORT_BOARD));
		assertFalse(Dalvivo.getCurrentUser().readingListBoardIds.contains(SHORT_BOARD));
	}

	@Test
	public void tileLongPressTogglesTheCheckMark() {
		State.Account a = member();
		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		View tile = Accounts.shown(explore, R.id.tile1, "Python Basics");
		View check = tile.findViewById(R.id.reading_list_check);
		// The tile's check mark starts GONE. A long press shows it and adds board 1, and a second
		// long press hides it and removes the board.
		assertEquals(View.GONE, check.getVisibility());

		assertTrue(tile.performLongClick());
		Host.settle();
		assertEquals(View.VISIBLE, check.getVisibility());
		assertTrue(Accounts.readingList(a.id).contains(FREE_BOARD));

		tile.performLongClick();
		Host.settle();
		assertEquals(View.GONE, check.getVisibility());
		assertFalse(Accounts.readingList(a.id).contains(FREE_BOARD));
		assertFalse(Dalvivo.getCurrentUser().readingListBoardIds.contains(FREE_BOARD));
	}

	@Test
	public void boardDialogButtonAddsAndRemovesTheBoard() {
		State.Account a = member();
		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		click(Accounts.shown(explore, R.id.tile1, "Mastering Watercolor"));
		// Tapping a tile opens the board dialog fragment under the tag board_dialog.
		DialogFragment dialog = (DialogFragment) explore.getFragmentManager().findFragmentByTag("board_dialog");
		Button button = (Button) dialog.getDialog().findViewById(R.id.button_reading_list);
		assertEquals(explore.getString(R.string.button_add_reading_list), button.getText().toString());

		click(button);
		assertEquals(explore.getString(R.string.button_in_reading_list), button.getText().toString());
		assertTrue(Accounts.readingList(a.id).contains("3"));

		click(button);
		assertEquals(explore.getString(R.string.button_add_reading_list), button.getText().toString());
		assertFalse(Accounts.readingList(a.id).contains("3"));
	}

	@Test
	public void guestsAreSentToLoginFromEachControlAndTheBuyButton() {
		State.Account a = member();
		// Only the local user is marked guest after sign-in.
		Dalvivo.getCurrentUser().membershipStatus = "guest";
		Accounts.hintShown();
		Activity board = Host.launch(BoardActivity.class, new Intent().putExtra("com.dalvivo.extra.BoardId", SHORT_BOARD));
		click(board.findViewById(R.id.add_to_reading_list));
		assertLogin(SHORT_BOARD);

		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		Accounts.shown(explore, R.id.tile1, "Python Basics").performLongClick();
		Host.settle();
		assertLogin(FREE_BOARD);

		click(Accounts.shown(explore, R.id.tile1, "Mastering Watercolor"));
		DialogFragment dialog = (DialogFragment) explore.getFragmentManager().findFragmentByTag("board_dialog");
		click(dialog.getDialog().findViewById(R.id.button_reading_list));
		assertLogin("3");
		click(dialog.getDialog().findViewById(R.id.button_buy_board));
		// The buy button also starts login, with a SKU extra made of com.dalvivo.board, a dot and
		// the board id, here com.dalvivo.board.3.
		assertEquals("com.dalvivo.board.3", assertLogin("3").getStringExtra("com.dalvivo.SKU"));
		// No guest action reached the server's reading list.
		assertTrue(Accounts.readingList(a.id).isEmpty());
	}

	/**
	 * Takes the next activity the application started and checks that it is a guest login for this
	 * board. It returns the intent so callers can read more extras. Each call uses up one started
	 * intent, so calls must follow the actions in order.
	 */
	private static Intent assertLogin(String boardId) {
		Intent intent = shadowOf(Host.application()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("guest", intent.getStringExtra("com.dalvivo.authType"));
		assertEquals(boardId, intent.getStringExtra("com.dalvivo.extra.BoardId"));
		return intent;
	}
}
