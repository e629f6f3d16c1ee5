/*
 * Starts the app as a launcher would, through ExploreActivity, and follows each sign-in path on
 * the login screen to its end, checking what the user sees and what the test server then holds.
 * Taps go through click(), which settles after each one, while type() only sets text, so a click
 * must follow the typing. Success is checked by signedIn(): Explore opens, the login screen
 * finishes, the auth type matches and exactly one device is added. Refusal is checked by
 * assertRefused(): the toast shows the server's message, nobody is signed in and no screen opens.
 */
package com.dalvivo.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.gcm.GcmUtil;
import com.dalvivo.server.State;
import com.dalvivo.ui.ExploreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The sign-in screen as the app opens it, and each way of signing in from it. */
public class SignInTest extends HostTest {
	@Test
	public void signedOutStartShowsLoginAndToggleSwitchesToLoginMode() {
		// Launched signed out with a MAIN intent, Explore hands off to the login screen, which
		// Host.next() returns.
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity login = Host.next();
		assertTrue(login instanceof LoginActivity);
		// The intro pager has three pages.
		assertEquals(3, ((ViewPager) login.findViewById(R.id.view_pager)).getAdapter().getCount());
		Button email = (Button) login.findViewById(R.id.button_email);
		// The screen opens in signup mode; the toggle switches both the email button's label and
		// its own.
		assertEquals(login.getString(R.string.button_email_signup), email.getText().toString());

		login.findViewById(R.id.button_login_toggle).performClick();
		Host.settle();
		assertEquals(login.getString(R.string.button_email_login), email.getText().toString());
		assertEquals(login.getString(R.string.button_signup_instead), ((Button) login.findViewById(R.id.button_login_toggle)).getText().toString());
	}

	@Test
	public void skipSignsUpAGuestAndOpensExploreWithTheGuestHeader() {
		// Device count taken before signing in, so signedIn can check that exactly one device was
		// registered.
		int devices = devices();
		Activity login = start();
		click(login, R.id.button_skip);

		Activity explore = signedIn(login, Dalvivo.Type.GUEST, devices);
		// The guest id the app saved under GUID in its preference file; the server's guest found
		// by it must be the current user.
		String guid = login.getSharedPreferences(login.getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString("GUID", null);
		State state = Host.server().state;
		synchronized (state) {
			assertEquals(state.findGuest(guid).id, Dalvivo.getCurrentUser().id);
		}
		// A guest's Explore has no user name view, and the drawer item at position 1 is the guest
		// profile entry.
		assertNull(explore.findViewById(R.id.user_name));
		ListView drawer = (ListView) explore.findViewById(R.id.left_drawer);
		TextView first = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.menu_text);
		assertEquals(explore.getString(R.string.drawer_guest_profile_menu), first.getText().toString());
	}

	@Test
	public void emailSignupCreatesTheAccountAndRefusesATakenEmailOrEmptyFields() {
		int devices = devices();
		Activity login = start();
		click(login, R.id.button_email);
		// In signup mode the email button opens the signup form.
		assertTrue(login.getFragmentManager().findFragmentById(R.id.fragment) instanceof EmailSignupFragment);

		// The reader email is already taken, and all-empty fields are refused with the name
		// message.
		fill(login, "Ann Taken", "reader@example.com", "secret123");
		click(login, R.id.button_create_account);
		assertRefused("Email has already been taken");
		fill(login, "", "", "");
		click(login, R.id.button_create_account);
		assertRefused("Name can't be blank");

		// A nanoTime address is new to the server, so this signup succeeds and the account keeps
		// the typed name.
		String email = "ann." + System.nanoTime() + "@example.com";
		fill(login, "Ann Newcomer", email, "newpass1");
		click(login, R.id.button_create_account);
		signedIn(login, Dalvivo.Type.DALVIVO, devices);
		State state = Host.server().state;
		synchronized (state) {
			State.Account account = state.findByEmail(email);
			assertEquals(account.id, Dalvivo.getCurrentUser().id);
			assertEquals("Ann Newcomer", account.name);
		}
	}

	@Test
	public void emailLoginOpensExploreAsThatUserAndRefusesAWrongPassword() {
		int devices = devices();
		Activity login = start();
		// Switching to login mode first makes the email button open the login form.
		click(login, R.id.button_login_toggle);
		click(login, R.id.button_email);
		Fragment shown = login.getFragmentManager().findFragmentById(R.id.fragment);
		assertTrue(shown instanceof EmailLoginFragment);
		// Its view destroyed and made again, as when it comes back from the back stack.
		login.getFragmentManager().beginTransaction().detach(shown).commit();
		login.getFragmentManager().executePendingTransactions();
		login.getFragmentManager().beginTransaction().attach(shown).commit();
		Host.settle();

		// The fields are looked up after the reattach, so the text goes into the remade view.
		type(login, R.id.edit_email, "reader@example.com");
		type(login, R.id.edit_password, "wrong-password");
		click(login, R.id.button_login);
		assertRefused("Invalid email or password");

		// Only the password is retyped; the email stays from the refused try.
		type(login, R.id.edit_password, "secret123");
		click(login, R.id.button_login);
		signedIn(login, Dalvivo.Type.DALVIVO, devices);
		// The reader account is user 1.
		assertEquals("1", Dalvivo.getCurrentUser().id);
	}

	@Test
	public void facebookSignsUpTheDeviceAccountThenLogsItIn() {
		String old = System.getProperty("facebook.account");
		String fbuid = String.valueOf(System.nanoTime());
		// Set before the screen opens so the Facebook button uses this new id; in signup mode it
		// creates the account.
		System.setProperty("facebook.account", fbuid);
		try {
			int devices = devices();
			Activity login = start();
			click(login, R.id.button_facebook);
			signedIn(login, Dalvivo.Type.FACEBOOK, devices);
			String id = Dalvivo.getCurrentUser().id;
			State state = Host.server().state;
			synchronized (state) {
				assertEquals(id, state.findByFacebook(fbuid).id);
			}

			// A fresh login screen in login mode with the same id must sign into the same account;
			// the device count from before the first sign-in is passed again, so a second
			// registration would fail.
			login = Host.launch(LoginActivity.class, new Intent());
			click(login, R.id.button_login_toggle);
			click(login, R.id.button_facebook);
			signedIn(login, Dalvivo.Type.FACEBOOK, devices);
			assertEquals(id, Dalvivo.getCurrentUser().id);
		} finally {
			restore("facebook.account", old);
		}
	}

	@Test
	public void twitterLogsInAKnownAccountAndSignsUpAnUnknownOneWithNameAndEmail() {
		int devices = devices();
		Activity login = start();
		// Before the property is set, the Twitter button in login mode signs in as user 3.
		click(login, R.id.button_login_toggle);
		click(login, R.id.button_twitter);
		signedIn(login, Dalvivo.Type.TWITTER, devices);
		assertEquals("3", Dalvivo.getCurrentUser().id);

		String old = System.getProperty("twitter.account");
		String twitterId = String.valueOf(System.nanoTime());
		// A nanoTime Twitter id is unknown to the server, so in signup mode the button shows the
		// create form.
		System.setProperty("twitter.account", twitterId);
		try {
			login = Host.launch(LoginActivity.class, new Intent());
			click(login, R.id.button_twitter);
			assertTrue(login.getFragmentManager().findFragmentById(R.id.fragment) instanceof TwitterCreateFragment);
			// Cancel closes the form and shows the login controls again without finishing the
			// screen, so the flow can be started over.
			click(login, R.id.button_cancel);
			assertFalse(login.isFinishing());
			assertNull(login.getFragmentManager().findFragmentById(R.id.fragment));
			assertFalse(login.getFragmentManager().findFragmentById(R.id.fragment_login_controls).isHidden());
			click(login, R.id.button_twitter);
			assertTrue(login.getFragmentManager().findFragmentById(R.id.fragment) instanceof TwitterCreateFragment);
			String email = "tom." + twitterId + "@example.com";
			// The form asks only for name and email; the account found by the Twitter id must hold
			// both.
			type(login, R.id.edit_fullname, "Tom Tweeter");
			type(login, R.id.edit_email, email);
			click(login, R.id.button_create_account);
			signedIn(login, Dalvivo.Type.TWITTER, devices);
			State state = Host.server().state;
			synchronized (state) {
				State.Account account = state.findByTwitter(twitterId);
				assertEquals(account.id, Dalvivo.getCurrentUser().id);
				assertEquals(email, account.email);
				assertEquals("Tom Tweeter", account.name);
			}
		} finally {
			restore("twitter.account", old);
		}
	}

	@Test
	public void splashShowsARefusedGuestSignupAndAGeneralMessageForAnUnreadableErrorBody() {
		// A guest is logged in first, so the install already has a guest account when the splash
		// tries to sign one up.
		signingIn().loginOrSignupGuest();
		Host.settle();
		Activity login = Host.launch(LoginActivity.class, new Intent());
		LoginSplashFragment splash = (LoginSplashFragment) login.getFragmentManager().findFragmentById(R.id.fragment_login_splash);
		splash.authenticator.signupGuest();
		Host.settle();
		assertEquals("This device already has a guest account", ShadowToast.getTextOfLatestToast());

		// An empty body and an HTML page both fall back to the general login-failed text, and
		// neither closes the screen.
		for (String body : new String[] {"", "<html><body>502 Bad Gateway</body></html>"}) {
			ShadowToast.reset();
			// Called directly, with no request behind it.
			splash.onAuthError(body);
			assertEquals(login.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(login.isFinishing());
	}

	private static Activity start() {
		// Launches Explore signed out and returns the login screen it opens.
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		return Host.next();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Settling after the tap lets the request it starts answer before the next step.
		Host.settle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void fill(Activity activity, String name, String email, String password) {
		type(activity, R.id.edit_fullname, name);
		type(activity, R.id.edit_email, email);
		type(activity, R.id.edit_password, password);
	}

	/**
	 * Puts a system property back as it was, clearing it when it had none, since setProperty does
	 * not accept a null value.
	 */
	static void restore(String property, String old) {
		if (old == null) {
			System.clearProperty(property);
		} else {
			System.setProperty(property, old);
		}
	}

	static int devices() {
		State state = Host.server().state;
		synchronized (state) {
			// Read while holding the state's monitor, like every other read of server state here.
			return state.devices.size();
		}
	}

	private static void assertRefused(String message) {
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// No auth type after a refusal, and a null Host.next() means no new screen opened.
		assertEquals(Dalvivo.Type.NONE, Dalvivo.getInstance().getAuthType());
		assertNull(Host.next());
	}

	/**
	 * The sign-in ended on Explore, the login screen closed, and this install's device was registered on the
	 * server once, for the first user signed in on it.
	 */
	private static Activity signedIn(Activity login, Dalvivo.Type type, int devicesBefore) {
		Activity explore = Host.next();
		assertTrue(explore instanceof ExploreActivity);
		assertTrue(login.isFinishing());
		assertEquals(type, Dalvivo.getInstance().getAuthType());
		State state = Host.server().state;
		synchronized (state) {
			assertEquals(devicesBefore + 1, state.devices.size());
			// The device is keyed by the registration id GcmUtil reports for this install.
			assertTrue(state.devices.containsKey(GcmUtil.getRegistrationId(login)));
		}
		return explore;
	}
}
