package com.dalvivo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.server.State;
import com.dalvivo.ui.Accounts;
import com.dalvivo.ui.BoardActivity;
import com.dalvivo.ui.ExploreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PurchaseTest extends HostTest {
	/**
	 * A fresh account for each test, signed in before any screen opens, so purchases(a.id) sees
	 * only that test's records.
	 */
	private State.Account member() {
		State.Account a = Accounts.add(null);
		signIn(a.email, Accounts.PASSWORD);
		Accounts.hintShown();
		return a;
	}

	/** Taps the board's tile on What's New and answers the board dialog that opens, or null. */
	private static DialogFragment openTile(Activity explore, int tile, String title) {
		Accounts.shown(explore, tile, title).performClick();
		Host.settle();
		// settle leaves delayed posts waiting, so the main looper's clock is moved 300 ms on
		// before the dialog is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return (DialogFragment) explore.getFragmentManager().findFragmentByTag("board_dialog");
	}

	private static List<String> purchases(String userId) {
		List<String> boards = new ArrayList<String>();
		// The list is read under the state's own lock, so a request still running on the server
		// cannot change it during the loop.
		synchronized (Host.server().state) {
			for (State.Purchase p : Host.server().state.purchases) {
				if (p.userId.equals(userId)) {
					// Each entry reads "boardId provider receipt", for example "6 google no
					// receipt", and the asserts match these by prefix.
					boards.add(p.boardId + " " + p.provider + " " + p.receipt);
				}
			}
		}
		return boards;
	}

	@Test
	public void premiumTileShowsTheDialogAndUnpaidBillingKeepsTheBoardClosed() {
		State.Account a = member();
		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		DialogFragment dialog = openTile(explore, R.id.tile1, "Mastering Watercolor");
		View view = dialog.getView();
		assertEquals("Mastering Watercolor", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("A hand-picked board about mastering watercolor.", ((TextView) view.findViewById(R.id.description)).getText().toString());
		ListView learnings = (ListView) view.findViewById(R.id.list);
		// Adapter positions include the header rows, so these are taken out to count the five
		// learnings; position 1 holding part 1 puts the first learning right after a single
		// header.
		assertEquals(5, learnings.getAdapter().getCount() - learnings.getHeaderViewsCount());
		assertEquals("1. Mastering Watercolor, part 1", learnings.getAdapter().getItem(1));
		Button buy = (Button) view.findViewById(R.id.button_buy_board);
		assertEquals("Buy Board for $2.99", buy.getText().toString());

		buy.performClick();
		Host.settle();
		assertNull(explore.getFragmentManager().findFragmentByTag("board_dialog"));
		Activity purchase = Host.next();
		assertTrue(purchase instanceof PurchaseActivity);
		assertEquals("Purchase cancelled.", ShadowToast.getTextOfLatestToast());
		assertTrue(purchase.isFinishing());
		assertNull(shadowOf(Host.application()).getNextStartedActivity());
		// An unpaid purchase leaves no record on the server and no board on the user.
		assertTrue(purchases(a.id).isEmpty());
		assertFalse(Dalvivo.getCurrentUser().purchasedBoardIds.contains("3"));

		// The board stays closed: a second tap shows the dialog again and starts no other screen.
		assertTrue(openTile(explore, R.id.tile1, "Mastering Watercolor") != null);
		assertNull(shadowOf(Host.application()).getNextStartedActivity());
	}

	@Test
	public void paidBillingRecordsThePurchaseAndOpensTheBoard() {
		IabHelper.Store unpaid = IabHelper.store;
		IabHelper.store = sku -> new Purchase(sku, "order-1", "token-1");
		try {
			State.Account a = member();
			Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
			((ListView) Accounts.shown(explore, R.id.tile1, "Python Basics").getParent().getParent()).setSelection(2);
			Host.settle();
			DialogFragment dialog = openTile(explore, R.id.tile2, "Advanced Python Patterns");
			dialog.getView().findViewById(R.id.button_buy_board).performClick();
			Host.settle();
			// This first next() opens PurchaseActivity, which completes the sale; the next() after
			// it opens the board that it asks for.
			Host.next();
			assertEquals("Purchase complete!", ShadowToast.getTextOfLatestToast());

			Activity board = Host.next();
			assertTrue(board instanceof BoardActivity);
			assertEquals("6", board.getIntent().getStringExtra("com.dalvivo.extra.BoardId"));
			assertTrue(board.getIntent().getBooleanExtra("com.dalvivo.FromPurchase", false));
			assertEquals(1, purchases(a.id).size());
			// The receipt kept for a paid purchase is the store's purchase JSON, which starts with
			// its order id.
			assertTrue(purchases(a.id).get(0).startsWith("6 google {\"orderId\":\"order-1\""));
			assertTrue(Dalvivo.getCurrentUser().purchasedBoardIds.contains("6"));
			assertTrue(Accounts.readingList(a.id).contains("6"));

			// Once the board is owned, its tile opens BoardActivity directly, without the dialog.
			Accounts.shown(explore, R.id.tile2, "Advanced Python Patterns").performClick();
			Host.settle();
			assertEquals(BoardActivity.class.getName(), shadowOf(Host.application()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			IabHelper.store = unpaid;
		}
	}

	/**
	 * Opens the purchase screen straight from an intent, without the dialog; launch also settles
	 * the app.
	 */
	private static void buy(String boardId, String sku) {
		Host.launch(PurchaseActivity.class, new Intent().putExtra("com.dalvivo.extra.BoardId", boardId).putExtra("com.dalvivo.SKU", sku));
	}

	@Test
	public void billingResultCodesDecideTheRecordAndWhatTheBuyerIsTold() {
		IabHelper.Store unpaid = IabHelper.store;
		IabHelper.store = sku -> new Purchase(sku, "order-2", "token-2");
		try {
			State.Account a = member();
			// A sku of this test's own: the stand-in store keeps what it sold for the whole run.
			buy("6", "com.dalvivo.board.6.codes");
			// The second buy of the same sku finds it owned already, yet a second record is still
			// added, without a receipt, and the board opens.
			buy("6", "com.dalvivo.board.6.codes");
			assertEquals("It looks like you already own this board! We've updated our records.", ShadowToast.getTextOfLatestToast());
			assertEquals(2, purchases(a.id).size());
			assertTrue(purchases(a.id).get(1).startsWith("6 google no receipt"));
			assertEquals(BoardActivity.class.getName(), shadowOf(Host.application()).getNextStartedActivity().getComponent().getClassName());

			// Here the record is refused: the buyer sees the sync warning, the count stays at 2
			// and board 1 is not added to the user.
			buy("1", "com.dalvivo.board.1");
			assertEquals("Error updating purchase records. This board may not be available on Dalvivo for iOS or web until you Sync Accounts", ShadowToast.getTextOfLatestToast());
			assertEquals(2, purchases(a.id).size());
			assertFalse(Dalvivo.getCurrentUser().purchasedBoardIds.contains("1"));
		} finally {
			IabHelper.store = unpaid;
		}
	}
}
