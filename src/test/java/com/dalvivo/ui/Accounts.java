package com.dalvivo.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Host;
import com.dalvivo.server.State;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Fresh accounts on the stand-in server, so a test's changes touch no other test; and finding what a person sees. */
public final class Accounts {
	public static final String PASSWORD = "fresh123";
	private static final AtomicInteger count = new AtomicInteger();

	private Accounts() {
	}

	/** A new member, with a bio when jobDescription is given. */
	public static State.Account add(String jobDescription) {
		int n = count.incrementAndGet();
		State.Account a = new State.Account();
		a.name = "Fresh Member " + n;
		a.email = "fresh" + n + "-" + System.nanoTime() + "@example.com";
		a.password = PASSWORD;
		a.membershipStatus = "member";
		a.jobDescription = jobDescription;
		State state = Host.server().state;
		synchronized (state) {
			return state.add(a);
		}
	}

	/** A copy of the server's reading list of that user. */
	public static Set<String> readingList(String id) {
		State state = Host.server().state;
		synchronized (state) {
			return new HashSet<String>(state.users.get(id).readingListBoardIds);
		}
	}

	/** A copy of whom that user follows on the server. */
	public static Set<String> following(String id) {
		State state = Host.server().state;
		synchronized (state) {
			return new HashSet<String>(state.users.get(id).followingIds);
		}
	}

	/**
	 * Marks BoardActivity's swipe hint as shown: its repeating hint timer can post a run just before
	 * the screen is destroyed, which then fails on the dropped pager (left to the board's owner).
	 */
	public static void hintShown() {
		Host.application().getSharedPreferences("ui.BoardActivity", Context.MODE_PRIVATE).edit().putBoolean("hasShownHint", true).commit();
	}

	/** Taps the list row that shows this text in the view of that id. */
	public static void row(Activity activity, int id, String text) {
		View row = shown(activity, id, text);
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		Host.settle();
	}

	/** The shown view of that id that holds, or is, a text view with exactly this text; null when none. */
	public static View shown(Activity activity, int id, String text) {
		return find(activity.getWindow().getDecorView(), id, text);
	}

	private static View find(View view, int id, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view.getId() == id && (text == null || has(view, text))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean has(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (has(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
