/*
 * Robolectric tests of following users, both from a profile's menu and from the follow button in a
 * user row, for members and for guests. Each test creates fresh accounts and signs one in. A
 * follow must toggle both the server's record (Accounts.following) and the signed-in user's local
 * followingIds, and it must switch the icon between the follow and unfollow drawables. Guests are
 * sent to login instead, and their server following list stays empty.
 */
package com.dalvivo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.server.State;
import com.dalvivo.ui.auth.LoginActivity;

import org.junit.Test;

public class FollowTest extends HostTest {
	/**
	 * User ids of accounts already on the server. ADA's profile is opened, and GRACE is the user
	 * followed from its row list.
	 */
	private static final String ADA = "2";
	private static final String GRACE = "4";

	/**
	 * Returns the resource id that the item's current icon drawable was created from, for
	 * comparing against the follow and unfollow drawables.
	 */
	private static int icon(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	private static void follow(Menu menu) {
		// Fires the follow item as a tap would. Settling lets the server call and the icon change
		// finish.
		menu.performIdentifierAction(R.id.menu_follow_user, 0);
		Host.settle();
	}

	@Test
	public void profileMenuFollowsAndUnfollows() {
		// Two fresh accounts, so neither follows the other at the start.
		State.Account me = Accounts.add(null);
		State.Account other = Accounts.add(null);
		signIn(me.email, Accounts.PASSWORD);
		Activity profile = Host.launch(ProfileActivity.class, new Intent().putExtra("com.dalvivo.extra.UserId", other.id));
		Menu menu = shadowOf(profile).getOptionsMenu();
		assertEquals(R.drawable.follow, icon(menu.findItem(R.id.menu_follow_user)));

		follow(menu);
		assertTrue(Accounts.following(me.id).contains(other.id));
		assertTrue(Dalvivo.getCurrentUser().followingIds.contains(other.id));
		assertEquals(R.drawable.unfollow, icon(menu.findItem(R.id.menu_follow_user)));

		// A second tap on the same item unfollows and brings back the follow icon.
		follow(menu);
		assertFalse(Accounts.following(me.id).contains(other.id));
		assertFalse(Dalvivo.getCurrentUser().followingIds.contains(other.id));
		assertEquals(R.drawable.follow, icon(menu.findItem(R.id.menu_follow_user)));
	}

	@Test
	public void userRowButtonFollowsAndUnfollows() {
		State.Account me = Accounts.add(null);
		signIn(me.email, Accounts.PASSWORD);
		Activity profile = Host.launch(ProfileActivity.class, new Intent().putExtra("com.dalvivo.extra.UserId", ADA));
		// The row is found on tab index 2 of ADA's profile, and its follow button starts with the
		// add icon.
		ProfileTest.tab(profile, 2);
		View row = (View) Accounts.shown(profile, R.id.name, "Grace Collaborator").getParent();
		ImageView button = (ImageView) row.findViewById(R.id.profile_button_follow);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(R.drawable.follow_add, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		Host.settle();
		assertTrue(Accounts.following(me.id).contains(GRACE));
		assertTrue(Dalvivo.getCurrentUser().followingIds.contains(GRACE));
		assertEquals(R.drawable.follow_followed, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		Host.settle();
		assertFalse(Accounts.following(me.id).contains(GRACE));
		assertEquals(R.drawable.follow_add, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void guestsAreSentToLoginAndSeeNoRowButton() {
		State.Account me = Accounts.add(null);
		signIn(me.email, Accounts.PASSWORD);
		// Only the local user is marked guest while the server account is unchanged, so the app's
		// own guest check decides.
		Dalvivo.getCurrentUser().membershipStatus = "guest";
		Activity profile = Host.launch(ProfileActivity.class, new Intent().putExtra("com.dalvivo.extra.UserId", ADA));
		// Login is started through the application, carrying auth type guest and the profile
		// user's id. Nothing is followed.
		follow(shadowOf(profile).getOptionsMenu());
		Intent login = shadowOf(Host.application()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("guest", login.getStringExtra("com.dalvivo.authType"));
		assertEquals(ADA, login.getStringExtra("com.dalvivo.extra.UserId"));
		assertTrue(Accounts.following(me.id).isEmpty());

		ProfileTest.tab(profile, 2);
		View row = (View) Accounts.shown(profile, R.id.name, "Grace Collaborator").getParent();
		// For a guest, the row's follow button is INVISIBLE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.profile_button_follow).getVisibility());
	}
}
