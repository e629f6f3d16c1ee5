/*
 * Robolectric tests of the Invite Friends tab in Explore, with a fake contacts provider registered
 * under the ContactsContract authority. Each test signs in, opens the tab through openInvites,
 * clicks a row's add or skip button and calls Host.settle so the result lands. It then checks the
 * last text message recorded by the shadowed SmsManager and how the list's rows changed. The
 * list's first child is not a contact: contact rows start at child 1, and the count is one more
 * than contactDisplaySize.
 */
package com.dalvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.model.User;
import com.dalvivo.ui.ContactInvitesFragment;
import com.dalvivo.ui.ExploreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

public class InviteTest extends HostTest {
	/** The phone's contacts: twelve people with a number each. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes its columns from the caller's projection, so any requested column
			// gets a value; selection, arguments and sort order are ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 1; i <= 12; i++) {
				Object[] row = new Object[projection.length];
				for (int c = 0; c < projection.length; c++) {
					// For i = 3 the number is "+1555000103" and the name "Friend 3"; any other
					// column, such as an id, gets "3".
					row[c] = projection[c].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+1555000" + (100 + i)
							: projection[c].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? "Friend " + i : String.valueOf(i);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void tenContactsAnInviteTextsTheFriendAndEachRowIsReplacedThenDropped() {
		User me = signIn("reader@example.com", "secret123");
		ListView list = openInvites();
		// The extra 1 is the non-contact child at position 0.
		assertEquals(1 + ContactInvitesFragment.contactDisplaySize, list.getCount());
		List<String> shown = names(list);

		String invited = name(list, 1);
		list.getChildAt(1).findViewById(R.id.invite_button_add).performClick();
		Host.settle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The number is rebuilt from the name: "Friend 7".substring(7) is "7", which gives
		// "+1555000" + 107 = "+1555000107", the number the provider gives Friend 7.
		assertEquals("+1555000" + (100 + Integer.parseInt(invited.substring(7))), sms.getDestinationAddress());
		assertEquals(list.getContext().getString(R.string.invite_friends_text_message, me.name), sms.getText());
		// After an invite, row 1 holds a contact that was not among those first laid out.
		assertFalse(shown.contains(name(list, 1)));

		String replaced = name(list, 1);
		list.getChildAt(1).findViewById(R.id.invite_button_skip).performClick();
		Host.settle();
		assertNotEquals(replaced, name(list, 1));
		assertEquals(1 + ContactInvitesFragment.contactDisplaySize, list.getCount());
		// twelve contacts, two replacements: the next skip finds none left and the row goes
		String last = name(list, 1);
		list.getChildAt(1).findViewById(R.id.invite_button_skip).performClick();
		Host.settle();
		assertEquals(ContactInvitesFragment.contactDisplaySize, list.getCount());
		assertFalse(names(list).contains(last));
	}

	@Test
	public void aGuestInvitesWithTheGuestText() {
		signingIn().loginOrSignupGuest();
		Host.settle();
		// A guest's invite uses a different string resource, which takes no name argument, unlike
		// the signed-in text checked above.
		assertEquals("guest", Dalvivo.getCurrentUser().membershipStatus);

		ListView list = openInvites();
		list.getChildAt(1).findViewById(R.id.invite_button_add).performClick();
		Host.settle();
		assertEquals(list.getContext().getString(R.string.invite_friends_text_message_guest),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	/** Explore, with the phone's contacts in place, on its Invite Friends tab. */
	private static ListView openInvites() {
		// The provider is set up before the activity launches, so the tab's contact query reaches
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		((ViewPager) explore.findViewById(R.id.explore_pager)).setCurrentItem(4);
		Host.settle();
		// The page index only selects the page, so the fragment is found by type among those the
		// activity's FragmentManager holds.
		for (Fragment f : explore.getFragmentManager().getFragments()) {
			if (f instanceof ContactInvitesFragment) {
				return ((ContactInvitesFragment) f).getListView();
			}
		}
		throw new AssertionError("no Invite Friends page");
	}

	private static String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.contact_name)).getText().toString();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Starts at 1 to skip the non-contact child, and uses getChildCount, so it reads only rows
		// that are laid out, not every adapter item.
		for (int row = 1; row < list.getChildCount(); row++) {
			names.add(name(list, row));
		}
		return names;
	}
}
