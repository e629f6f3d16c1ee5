package com.dalvivo;

import com.dalvivo.model.Model;
import com.dalvivo.model.User;
import com.dalvivo.util.Authenticator;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Map;

/** Base of the tests that run the app in its host: each test ends its screens and forgets the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	/**
	 * Signs in by email through the app's Authenticator, as a precondition: the session cookie, the current
	 * user and the auth type are set as after a sign-in, without the screens of it.
	 */
	protected static User signIn(String email, String password) {
		signingIn().loginDalvivo(email, password);
		Host.settle();
		return Dalvivo.getCurrentUser();
	}

	/** The app's Authenticator, whose sign-ins set the current user and auth type as LoginFragment does. */
	protected static Authenticator signingIn() {
		Host.server();
		Authenticator authenticator = new Authenticator(Host.application());
		authenticator.setAuthListener(new Authenticator.AuthListener() {
			public void onAuthStart() {
			}

			public void onAuthSuccess(String resp, Dalvivo.Type type) {
				Dalvivo.getInstance().setAuthType(type);
				Dalvivo.getInstance().setCurrentUser(Model.fromJson(resp, User.class));
			}

			public void onAuthError(String errmsg) {
				throw new AssertionError(errmsg);
			}

			public void onAuthRedirect(Dalvivo.Type type, Map<String, Object> data) {
			}
		});
		return authenticator;
	}

	@After
	public void endScreens() {
		Host.finishAll();
		if (CookieHandler.getDefault() instanceof CookieManager) {
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		}
	}
}
