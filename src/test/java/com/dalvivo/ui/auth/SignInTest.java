package com.dalvivo.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.ui.ExploreActivity;

import org.junit.Test;

public class SignInTest extends HostTest {
	@Test
	public void signedOutStartShowsLoginAndToggleSwitchesToLoginMode() {
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity login = Host.next();
		assertTrue(login instanceof LoginActivity);
		assertEquals(3, ((ViewPager) login.findViewById(R.id.view_pager)).getAdapter().getCount());
		Button email = (Button) login.findViewById(R.id.button_email);
		assertEquals(login.getString(R.string.button_email_signup), email.getText().toString());

		login.findViewById(R.id.button_login_toggle).performClick();
		Host.settle();
		assertEquals(login.getString(R.string.button_email_login), email.getText().toString());
		assertEquals(login.getString(R.string.button_signup_instead), ((Button) login.findViewById(R.id.button_login_toggle)).getText().toString());
	}
}
