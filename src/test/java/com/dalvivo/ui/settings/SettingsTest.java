/*
 * Drives the settings screens against the test server: notification and email switches show the
 * server's values, and a toggle reaches the server once the screen stops, checked on a copy of the
 * server map taken under its lock. member() adds a fresh account and signs it in, so each test
 * works on its own preferences. header() and checked() find rows by the titles shown, not by
 * preference keys. The last test follows the Log Out header to the login screen and checks that
 * the session is gone on both sides.
 */
package com.dalvivo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.gcm.GcmUtil;
import com.dalvivo.server.State;
import com.dalvivo.ui.Accounts;
import com.dalvivo.ui.ExploreActivity;
import com.dalvivo.ui.auth.LoginActivity;
import com.dalvivo.ui.auth.LogoutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class SettingsTest extends HostTest {
	/**
	 * Adds a new account, signs it in with the shared test password, and returns it so its email
	 * preferences can be read later.
	 */
	private State.Account member() {
		State.Account a = Accounts.add(null);
		signIn(a.email, Accounts.PASSWORD);
		return a;
	}

	/** Taps the settings header of that title: its fragment shows in place, or its intent opens a screen. */
	private static Activity header(Activity settings, String title) {
		Accounts.row(settings, android.R.id.title, title);
		Activity next = Host.next();
		// No new activity means the header's fragment showed inside the settings screen itself.
		return next == null ? settings : next;
	}

	/** Whether the preference row of that title shows checked. */
	private static boolean checked(Activity screen, String title) {
		// Two parents up from the title text is the preference row; the first child of its widget
		// frame is the checkable switch.
		View row = (View) Accounts.shown(screen, android.R.id.title, title).getParent().getParent();
		return ((Checkable) ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0)).isChecked();
	}

	private static Map<String, Boolean> copy(Map<String, Boolean> settings) {
		// Copied while holding the state's monitor so the assertions read a snapshot.
		synchronized (Host.server().state) {
			return new HashMap<String, Boolean>(settings);
		}
	}

	@Test
	public void notificationSettingsOfThisDeviceLoadAndGoBackOnStop() {
		member();
		// Registers this install's device so the server holds notification settings for it;
		// broadcast is then turned off on the server to check the screen loads it.
		GcmUtil.checkRegistration(Host.application());
		Host.settle();
		State.Device device;
		synchronized (Host.server().state) {
			device = Host.server().state.devices.get(GcmUtil.getRegistrationId(Host.application()));
			device.notificationSettings.put("broadcast", false);
		}
		Activity explore = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(explore).clickMenuItem(R.id.menu_settings);
		Host.settle();
		Activity settings = Host.next();
		// The headers in order: Notifications, Email, Log Out.
		assertTrue(Host.screen(settings).contains("Notifications\nEmail\nLog Out\n"));

		Activity notifications = header(settings, "Notifications");
		// Push notifications maps to global, New boards to board_creations, News from Dalvivo to
		// broadcast, as the assertions after finishAll show.
		assertTrue(checked(notifications, "Push notifications"));
		assertTrue(checked(notifications, "New boards"));
		assertFalse(checked(notifications, "News from Dalvivo"));
		// Tapping the row flips the switch on screen at once.
		Accounts.row(notifications, android.R.id.title, "New boards");
		assertFalse(checked(notifications, "New boards"));

		// Finishing every activity stops the settings screen; the server map then holds the change
		// and keeps the untouched values.
		Host.finishAll();
		Map<String, Boolean> sent = copy(device.notificationSettings);
		assertEquals(Boolean.FALSE, sent.get("board_creations"));
		assertEquals(Boolean.FALSE, sent.get("broadcast"));
		assertEquals(Boolean.TRUE, sent.get("global"));
	}

	@Test
	public void emailSettingsBuiltFromTheServerGoBackOnStop() {
		State.Account a = member();
		Activity settings = Host.launch(SettingsActivity.class, new Intent());
		Activity email = header(settings, "Email");
		String screen = Host.screen(email);
		// The screen text is passed as the message so a failure shows what was on screen.
		assertTrue(screen, screen.contains("Activity\nSomeone follows me\nSomeone adds my board to a reading list\nNewsletters\nA weekly digest of new boards\nNews about Studyboard\n"));
		assertTrue(checked(email, "A weekly digest of new boards"));
		assertFalse(checked(email, "News about Studyboard"));
		// The weekly digest maps to weekly_digest; product_updates was already off and
		// new_follower stays on.
		Accounts.row(email, android.R.id.title, "A weekly digest of new boards");

		Host.finishAll();
		Map<String, Boolean> sent = copy(a.emailPreferences);
		assertEquals(Boolean.FALSE, sent.get("weekly_digest"));
		assertEquals(Boolean.FALSE, sent.get("product_updates"));
		assertEquals(Boolean.TRUE, sent.get("new_follower"));
	}

	/** Opens the settings screen of that fragment as its header does, under a controller that the test drives. */
	private static ActivityController<SettingsActivity> open(Class<?> fragment) {
		Intent intent = new Intent(Host.application(), SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		// setup() takes the activity through create, start and resume and makes it visible.
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		Host.settle();
		// The app goes to the background and comes back to this screen.
		screen.pause().stop();
		Host.settle();
		// restart then resume, the order a stopped activity follows when it comes back.
		screen.restart().resume();
		Host.settle();
		return screen;
	}

	@Test
	public void togglesAfterReturningFromTheBackgroundGoBackOnStop() {
		State.Account a = member();
		GcmUtil.checkRegistration(Host.application());
		Host.settle();
		State.Device device;
		synchronized (Host.server().state) {
			device = Host.server().state.devices.get(GcmUtil.getRegistrationId(Host.application()));
		}

		ActivityController<SettingsActivity> email = open(EmailSettingsFragment.class);
		Accounts.row(email.get(), android.R.id.title, "A weekly digest of new boards");
		// Pause, stop and destroy; after settling, the toggle made after the restart is on the
		// server.
		email.pause().stop().destroy();
		Host.settle();
		assertEquals(Boolean.FALSE, copy(a.emailPreferences).get("weekly_digest"));

		ActivityController<SettingsActivity> notifications = open(NotificationSettingsFragment.class);
		Accounts.row(notifications.get(), android.R.id.title, "New boards");
		notifications.pause().stop().destroy();
		Host.settle();
		assertEquals(Boolean.FALSE, copy(device.notificationSettings).get("board_creations"));
	}

	@Test
	public void logoutTellsTheServerForgetsTheUserAndShowsLogin() {
		State.Account a = member();
		Activity settings = Host.launch(SettingsActivity.class, new Intent());
		// Tapping Log Out opens LogoutActivity, which leads on to the login screen.
		assertTrue(header(settings, "Log Out") instanceof LogoutActivity);
		assertTrue(Host.next() instanceof LoginActivity);
		synchronized (Host.server().state) {
			// No server session maps to the account's id any more, and the client holds no user id
			// and no auth type.
			assertFalse(Host.server().state.sessions.containsValue(a.id));
		}
		assertNull(Dalvivo.getCurrentUser().id);
		assertEquals(Dalvivo.Type.NONE, Dalvivo.getInstance().getAuthType());
	}
}
