package com.dalvivo;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.CookieManager;

/** Base of the tests that run the app in its host: each test ends its screens and forgets the session. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	@After
	public void endScreens() {
		Host.finishAll();
		if (CookieHandler.getDefault() instanceof CookieManager) {
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		}
	}
}
