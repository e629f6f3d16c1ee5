/*
 * Runs User's reading-list and purchase calls against the server and records the status each
 * callback gets. Only an OK answer changes the user's local id sets. A fresh account from Accounts
 * keeps these changes on the server away from other tests.
 */
package com.dalvivo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.server.State;
import com.dalvivo.ui.Accounts;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserTest extends HostTest {
	@Test
	public void onlyA200ChangesTheUsersIds() {
		State.Account a = Accounts.add(null);
		User user = signIn(a.email, Accounts.PASSWORD);
		final List<Integer> results = new ArrayList<Integer>();
		// Statuses are collected in call order, so index 3 below is the fourth call.
		Model.Callback callback = status -> results.add(status);

		// An unknown board and a purchase both fail; only adding board "1" succeeds, so only "1"
		// ends up in the reading list.
		user.addToReadingList("no-such-board", callback);
		Host.settle();
		user.completeBoardPurchase("1", "receipt", callback);
		Host.settle();
		user.addToReadingList("1", callback);
		Host.settle();
		assertEquals(Arrays.asList(Model.STATUS_FAIL, Model.STATUS_FAIL, Model.STATUS_OK), results);
		assertEquals(Arrays.asList("1"), new ArrayList<String>(user.readingListBoardIds));
		assertTrue(user.purchasedBoardIds.isEmpty());

		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		user.removeFromReadingList("1", callback);
		Host.settle();
		assertEquals(Model.STATUS_FAIL, (int) results.get(3));
		assertTrue(user.readingListBoardIds.contains("1"));
		assertTrue(Accounts.readingList(a.id).contains("1"));
	}
}
