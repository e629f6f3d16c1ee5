/*
 * Robolectric tests of the profile screen: opening one's own profile from the drawer, opening
 * another user's profile from a row, the header's position as the list scrolls, and changing the
 * avatar. Each test adds fresh accounts through Accounts, signs one in and checks the screen text
 * through Host.screen. Own and other profiles differ in their empty-state messages, in the
 * find-boards button and in which menu items are visible. The avatar test follows a returned
 * bitmap through the saved file, the confirmation dialog and the upload the server records.
 */
package com.dalvivo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.server.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ProfileTest extends HostTest {
	/** Clicks the profile's tab at that index, as a person taps the tab strip. */
	static void tab(Activity profile, int index) {
		// The tab strip's buttons are the children of the first child of the titles view, in tab
		// order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.titles)).getChildAt(0);
		tabs.getChildAt(index).performClick();
		Host.settle();
	}

	@Test
	public void ownProfileFromTheDrawerShowsHeaderTabsAndOwnEmptyStates() {
		State.Account me = Accounts.add(null);
		signIn(me.email, Accounts.PASSWORD);
		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		((ListView) explore.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
		Host.settle();
		Activity profile = Host.next();
		assertTrue(profile instanceof ProfileActivity);

		String screen = Host.screen(profile);
		// A fresh account has no bio, boards or follows, so each tab shows its own-profile empty
		// text.
		assertTrue(screen, screen.contains(me.name + "\nReading List\nOriginal Boards\nFollowers\nFollowing\n"));
		assertTrue(screen, screen.contains("Uh oh!\nLooks like you need\nsome reading material.\n"));
		assertTrue(screen, screen.contains("You have not created any Boards\n"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.find_cool_board_button).getVisibility());
		// On this profile, the header pager has one page.
		assertEquals(1, ((ViewPager) profile.findViewById(R.id.profile_header_pager)).getAdapter().getCount());
		tab(profile, 3);
		assertTrue(Host.screen(profile).contains("Not following anyone\n"));

		Menu menu = shadowOf(profile).getOptionsMenu();
		assertFalse(menu.findItem(R.id.menu_follow_user).isVisible());
		assertTrue(menu.findItem(R.id.menu_change_profile_photo).isVisible());
		assertTrue(menu.findItem(R.id.menu_change_profile_cover).isVisible());
	}

	@Test
	public void userRowOpensAnotherUsersProfileWithBioAndTheirEmptyStates() {
		State.Account me = Accounts.add(null);
		State.Account other = Accounts.add("Knits and reads");
		// The follow is written into server state before sign-in, under its monitor, so the
		// Following tab lists the other user.
		synchronized (Host.server().state) {
			me.followingIds.add(other.id);
		}
		signIn(me.email, Accounts.PASSWORD);
		Activity own = Host.launch(ProfileActivity.class, new Intent());
		tab(own, 3);
		Accounts.row(own, R.id.name, other.name);
		Activity profile = Host.next();
		// The row opens a new ProfileActivity for the other user.
		assertEquals(other.id, ((ProfileActivity) profile).getProfileUserId());

		String screen = Host.screen(profile);
		assertTrue(screen, screen.contains(other.name + "\nKnits and reads\n"));
		assertTrue(screen, screen.contains("There's nothing to read here.\nThis user hasn't added anything to\ntheir reading list yet.\n"));
		assertTrue(screen, screen.contains("There's nothing to read here.\nThis user hasn't created a board yet.\n"));
		// On another user's profile, the find-boards button is GONE, follow is shown and the photo
		// change is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.find_cool_board_button).getVisibility());
		Menu menu = shadowOf(profile).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_follow_user).isVisible());
		assertFalse(menu.findItem(R.id.menu_change_profile_photo).isVisible());
	}

	@Test
	public void scrolledListStopsTheHeaderUnderTheActionBar() {
		State.Account me = Accounts.add(null);
		synchronized (Host.server().state) {
			// Putting every server board on the reading list makes the list long enough to scroll.
			me.readingListBoardIds.addAll(Host.server().state.boards.keySet());
		}
		signIn(me.email, Accounts.PASSWORD);
		Activity profile = Host.launch(ProfileActivity.class, new Intent());
		ExploreTest.scrollToEnd((ListView) Accounts.shown(profile, android.R.id.list, null));
		// Lets delayed header updates run after the scroll.
		ExploreTest.later(500);
		View header = profile.findViewById(R.id.profile_header);
		int tabs = profile.findViewById(R.id.titles).getHeight();
		// The header stops once only the tab strip shows below the action bar. Its translation is
		// minus its height plus the tab height plus the bar height: a 300 px header, 48 px tabs
		// and a 56 px bar give -196. A delta of 0 makes the check exact.
		assertEquals(-header.getHeight() + tabs + profile.getActionBar().getHeight(), header.getTranslationY(), 0);
	}

	@Test
	public void changedAvatarIsSavedUploadedAndStored() throws IOException {
		State.Account me = Accounts.add(null);
		signIn(me.email, Accounts.PASSWORD);
		Activity profile = Host.launch(ProfileActivity.class, new Intent());
		assertTrue(shadowOf(profile).getOptionsMenu().performIdentifierAction(R.id.menu_change_profile_photo, 0));
		ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
		// The change-photo item asks for a result through a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The chooser's result carries a 40 by 30 bitmap in its data extra.
		shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Host.settle();

		File saved = new File(Environment.getExternalStorageDirectory(), "avatar.jpg");
		// The picture is written as avatar.jpg in external storage, and a Profile Updated dialog
		// shows.
		assertTrue(saved.length() > 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Profile Updated", shadowOf(dialog).getTitle().toString());
		State.Upload upload = null;
		synchronized (Host.server().state) {
			for (State.Upload u : Host.server().state.uploads.values()) {
				// Keeps the last upload whose user is this account, in the map's iteration order.
				upload = me.id.equals(u.userId) ? u : upload;
			}
			assertNotNull(me.avatarTemplate);
		}
		// The uploaded part is named user[avatar], with the saved file's name and exactly its
		// bytes.
		assertEquals("user[avatar]", upload.part);
		assertEquals("avatar.jpg", upload.fileName);
		assertArrayEquals(Files.readAllBytes(saved.toPath()), upload.bytes);
	}
}
