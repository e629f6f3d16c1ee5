/*
 * Drives Authenticator directly against the in-process test server and records each listener
 * callback as one line of text, so each test compares the whole sequence of events with a single
 * list. A test builds its Authenticator through authenticator(), attaches a Heard with listen()
 * before starting a sign-in, and calls Host.settle() so the request has answered before the events
 * are read. Server State is only read while holding its monitor.
 */
package com.dalvivo.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.model.Model;
import com.dalvivo.model.User;
import com.dalvivo.server.State;
import com.dalvivo.util.Authenticator;
import com.dalvivo.util.JsonErrorResponse;
import com.facebook.Session;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.TwitterAuthToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules that signing in rests on: how Authenticator reads each answer, and its request guard. */
public class AuthenticatorTest extends HostTest {
	/** What an Authenticator told its listener, one line an event. */
	private static class Heard implements Authenticator.AuthListener {
		/**
		 * One entry per callback, in arrival order: "start", "<type> <user id>", "error <message>"
		 * or "redirect <type> <twitter user id>"; since tests compare the whole list, an extra or
		 * missing callback fails them.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * Data of the last redirect, kept so the Twitter test can check the token and username it
		 * carried.
		 */
		Map<String, Object> redirect;

		public void onAuthStart() {
			events.add("start");
		}

		public void onAuthSuccess(String resp, Dalvivo.Type type) {
			// The response is parsed as a User, so a success whose body is not user JSON fails
			// here rather than at the assertion.
			events.add(type + " " + Model.fromJson(resp, User.class).id);
		}

		public void onAuthError(String errmsg) {
			// The error string is parsed as a JSON error body and only its message is recorded,
			// e.g. "error Invalid email or password".
			events.add("error " + new Gson().fromJson(errmsg, JsonErrorResponse.class).getMessage());
		}

		public void onAuthRedirect(Dalvivo.Type type, Map<String, Object> data) {
			events.add("redirect " + type + " " + data.get(Authenticator.TWITTER_USERID_KEY));
			redirect = data;
		}
	}

	private static Heard listen(Authenticator authenticator) {
		Heard heard = new Heard();
		authenticator.setAuthListener(heard);
		return heard;
	}

	private static Authenticator authenticator() {
		// The server is touched before the Authenticator is built; separate instances in one test
		// share the install's app state, which the guest test relies on.
		Host.server();
		return new Authenticator(Host.application());
	}

	@Test
	public void guestLogsInTheInstallsAccountOnceItExistsAndItsSignupIsRefused() {
		Authenticator first = authenticator();
		Heard heard = listen(first);
		first.loginOrSignupGuest();
		Host.settle();
		// The events are "start" then "GUEST <id>", so cutting the prefix off the second entry
		// gives the guest's server id.
		String id = heard.events.get(1).substring("GUEST ".length());
		int users;
		State state = Host.server().state;
		synchronized (state) {
			assertEquals("guest", state.users.get(id).membershipStatus);
			// The user count is noted so the refused signup at the end can be shown to have
			// created no account.
			users = state.users.size();
		}
		// The same Authenticator then signs in by email, adding "start" and "DALVIVO 1", the
		// reader account with id 1.
		first.loginDalvivo("reader@example.com", "secret123");
		Host.settle();
		assertEquals(Arrays.asList("start", "GUEST " + id, "start", "DALVIVO 1"), heard.events);

		// A fresh Authenticator on the same install must log back into the same guest id rather
		// than create another.
		Authenticator again = authenticator();
		heard = listen(again);
		again.loginOrSignupGuest();
		Host.settle();
		assertEquals(Arrays.asList("start", "GUEST " + id), heard.events);

		Authenticator signup = authenticator();
		heard = listen(signup);
		// signupGuest on its own is refused with an error and no start event, and the user count
		// is unchanged.
		signup.signupGuest();
		Host.settle();
		assertEquals(Arrays.asList("error This device already has a guest account"), heard.events);
		synchronized (state) {
			assertEquals(users, state.users.size());
		}
	}

	@Test
	public void twitterRefusalRedirectsInSignupModeAndIsAnErrorInLoginMode() {
		Authenticator authenticator = authenticator();
		Heard heard = listen(authenticator);
		// A nanoTime id matches no Twitter account on the server, so this user is unknown to it.
		String unknown = String.valueOf(System.nanoTime());
		TwitterAuthToken token = new TwitterAuthToken("t-" + unknown, "s-" + unknown);

		// Login mode: an unknown Twitter user gives only an error, with no start event.
		authenticator.loginTwitter();
		authenticator.onTwitterAuthToken(token, unknown, "unknown_tweeter");
		Host.settle();
		// Signup mode with the same token: the listener gets a redirect carrying token, user id
		// and username instead of an error.
		authenticator.signupTwitter();
		authenticator.onTwitterAuthToken(token, unknown, "unknown_tweeter");
		Host.settle();
		// Still in signup mode, the known Twitter id 20001 logs straight in as user 3.
		authenticator.onTwitterAuthToken(new TwitterAuthToken("t", "s"), "20001", "dalvivo_reader");
		Host.settle();
		// Finishing the signup with an email already in use is refused with the server's message.
		authenticator.finishSignupTwitter("Tim Taken", "reader@example.com", "unknown_tweeter", unknown, token);
		Host.settle();

		assertEquals(Arrays.asList("error No account for this Twitter user, please sign up", "redirect TWITTER " + unknown,
				"TWITTER 3", "error Email has already been taken"), heard.events);
		// The redirect must carry the very token object that was passed in.
		assertSame(token, heard.redirect.get(Authenticator.TWITTER_TOKEN_KEY));
		assertEquals("unknown_tweeter", heard.redirect.get(Authenticator.TWITTER_USERNAME_KEY));
	}

	@Test
	public void facebookReportsAMissingDeviceAccountAndTheServersRefusals() {
		// Facebook sign-in is steered by the facebook.account system property; its previous value
		// is put back in finally so other tests see what they started with.
		String old = System.getProperty("facebook.account");
		try {
			Authenticator authenticator = authenticator();
			Heard heard = listen(authenticator);
			Activity login = Host.launch(LoginActivity.class, new Intent());
			// An empty account ends in an error with no start event.
			System.setProperty("facebook.account", "");
			authenticator.loginFacebook(login);
			Host.settle();

			// A nanoTime id has no account yet: login is told to sign up, the first signup creates
			// it, the second is refused as already registered.
			String fbuid = String.valueOf(System.nanoTime());
			System.setProperty("facebook.account", fbuid);
			authenticator.loginFacebook(login);
			Host.settle();
			authenticator.signupFacebook(login);
			Host.settle();
			authenticator.signupFacebook(login);
			Host.settle();
			// the session closes before the profile request answers
			authenticator.loginFacebook(login);
			// runOneTask moves the sign-in only one step, so the session can be closed while the
			// flow is still under way; the result is start then a failure.
			shadowOf(Looper.getMainLooper()).runOneTask();
			Session.getActiveSession().closeAndClearTokenInformation();
			Host.settle();

			String id;
			State state = Host.server().state;
			synchronized (state) {
				// The account the first signup created, whose id the success event must name.
				id = state.findByFacebook(fbuid).id;
			}
			assertEquals(Arrays.asList("error Facebook login failed",
					"start", "error No account for this Facebook user, please sign up",
					"start", "FACEBOOK " + id,
					"start", "error This Facebook account is already registered, please log in",
					"start", "error Facebook login failed"), heard.events);
		} finally {
			SignInTest.restore("facebook.account", old);
		}
	}

	@Test
	public void emailRequestGuardDropsCallsWhileOneIsPendingAndClearsOnTheAnswer() {
		Authenticator authenticator = authenticator();
		Heard heard = listen(authenticator);
		int users;
		State state = Host.server().state;
		synchronized (state) {
			users = state.users.size();
		}
		// Three calls with no settle between them: only the first is sent; the second login and
		// the signup are dropped, so one start and one error are heard and no user is created.
		authenticator.loginDalvivo("reader@example.com", "wrong-password");
		authenticator.loginDalvivo("reader@example.com", "secret123");
		authenticator.signupDalvivo("Dropped", "dropped." + System.nanoTime() + "@example.com", "dropped1");
		Host.settle();
		// After the error answer the guard is clear again, so this login goes through as user 1.
		authenticator.loginDalvivo("reader@example.com", "secret123");
		Host.settle();

		assertEquals(Arrays.asList("start", "error Invalid email or password", "start", "DALVIVO 1"), heard.events);
		synchronized (state) {
			assertEquals(users, state.users.size());
		}
	}
}
