/*
 * Checks the share menu of a board screen. The test registers five ACTION_SEND text/plain targets
 * with Robolectric's package manager shadow and launches board "4". It then reads the chooser that
 * the share item starts and compares each target's intent by its label. It does this on the
 * board's first page, on page 1, where a learning is shared, and on the last page, where the board
 * is shared again.
 */
package com.dalvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.model.Board;
import com.dalvivo.ui.BoardActivity;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareTest extends HostTest {
	/**
	 * Pairs of package name and label; the label becomes the key of the map that share returns,
	 * and the row count is the number of intents share expects.
	 */
	private static final String[][] TARGETS = {
			{ "com.twitter.android", "Twitter" }, { "com.facebook.katana", "Facebook" }, { "com.android.email", "Email" },
			{ "com.android.mms", "Messaging" }, { "org.example.notes", "Notes" } };

	@Test
	public void boardLearningAndOutroShareOneLabelledIntentPerTarget() {
		signIn("reader@example.com", "secret123");
		for (String[] target : TARGETS) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = target[0];
			info.activityInfo.name = target[0] + ".ShareActivity";
			info.nonLocalizedLabel = target[1];
			// Every target answers the same ACTION_SEND text/plain query, so a lookup of share
			// handlers for plain text finds all five.
			shadowOf(Host.application().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		BoardActivity activity = Host.launch(BoardActivity.class, new Intent().putExtra("com.dalvivo.extra.BoardId", "4"));
		Board board = activity.getBoard();

		Map<String, Intent> shared = share(activity);
		assertEquals(board.title + " via @ExampleAppTweets " + board.shareUrl, shared.get("Twitter").getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(board.shareUrl, shared.get("Facebook").getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Check out " + board.title + " on Dalvivo", shared.get("Email").getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(shared.get("Email").getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("I was viewing this Board on Dalvivo"));
		assertEquals("Check out " + board.title + " on Dalvivo " + board.shareUrl, shared.get("Messaging").getStringExtra(Intent.EXTRA_TEXT));
		// Notes gets no wording of its own: it gets the bare share url with the plain text type.
		assertEquals("text/plain", shared.get("Notes").getType());
		assertEquals(board.shareUrl, shared.get("Notes").getStringExtra(Intent.EXTRA_TEXT));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		// On page 1 the email body names a Learning and the Facebook url points under /learnings/
		// instead of the board's shareUrl.
		pager.setCurrentItem(1);
		Host.settle();
		shared = share(activity);
		assertTrue(shared.get("Email").getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("I was viewing this Learning on Dalvivo"));
		String learningUrl = shared.get("Facebook").getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(learningUrl, learningUrl.contains("/learnings/"));

		// On the last page the Facebook text is the board's own shareUrl again.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		Host.settle();
		shared = share(activity);
		assertEquals(board.shareUrl, shared.get("Facebook").getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Picks the share menu item; the chooser's intents by their label, each aimed at its target. */
	private static Map<String, Intent> share(Activity activity) {
		// The share item must be handled for a chooser to be started.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_share));
		// Takes the next activity start the shadow recorded, which must be the chooser.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Map<String, Intent> byLabel = new LinkedHashMap<String, Intent>();
		Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// One target is in EXTRA_INTENT and the rest are in EXTRA_INITIAL_INTENTS; with five
		// targets, rest has 4 entries and all has 5, with the EXTRA_INTENT one first.
		Parcelable[] all = new Parcelable[rest.length + 1];
		all[0] = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.arraycopy(rest, 0, all, 1, rest.length);
		for (Parcelable p : all) {
			LabeledIntent intent = (LabeledIntent) p;
			assertEquals(Intent.ACTION_SEND, intent.getAction());
			// The intent's component package equals its source package, so each intent is aimed at
			// the app it is labelled for.
			assertEquals(intent.getSourcePackage(), intent.getComponent().getPackageName());
			byLabel.put(intent.getNonLocalizedLabel().toString(), intent);
		}
		// Labels are map keys, so a duplicate label overwrites an entry; the size check catches
		// that as well as a missing target.
		assertEquals(TARGETS.length, byLabel.size());
		return byLabel;
	}
}
