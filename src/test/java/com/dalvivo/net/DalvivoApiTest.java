/*
 * Checks how DalvivoApi builds requests and how HttpService answers a URL it cannot open. Each
 * DalvivoApi call hands its request to HttpService through a service intent. sent() reads that
 * intent back as a URL relative to BASE_URI, plus the body if there is one. The second test runs
 * HttpService itself and checks the status it reports and that its worker thread ends when the
 * service is destroyed.
 */
package com.dalvivo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.model.Board;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DalvivoApiTest extends HostTest {
	private static final ApiCallback IGNORE = new ApiCallback() {
		public boolean onResult(HttpService.Response response) {
			return true;
		}
	};

	/** The request that the last call handed to HttpService: "url body". */
	private static String sent() {
		// Each call takes the next started service off Robolectric's list, so every API call must
		// be followed by exactly one sent().
		Intent intent = shadowOf(Host.application()).getNextStartedService();
		String url = intent.getStringExtra(HttpService.URL).substring(DalvivoApi.BASE_URI.toString().length());
		// A body extra that is present but empty still adds the space, as in "logout ".
		return intent.hasExtra(HttpService.BODY) ? url + " " + intent.getStringExtra(HttpService.BODY) : url;
	}

	@Test
	public void paramsAreEncodedPairsJoinedIntoTheBodyOrTheQuery() {
		// Names and values are form-encoded: brackets become %5B and %5D, a space becomes +, and &
		// and = are escaped so they cannot split pairs.
		assertEquals(Arrays.asList("user%5Bname%5D", "Ada+L", "q", "a%26b%3Dc"), DalvivoApi.buildParams("user[name]", "Ada L", "q", "a&b=c"));
		try {
			// Three arguments leave a name without a value, so an IllegalArgumentException is
			// expected.
			DalvivoApi.buildParams("email", "a@b.c", "password");
			fail("an odd count is refused");
		} catch (IllegalArgumentException expected) {
		}

		// An empty previous token is still sent, as "previous_device_token=".
		DalvivoApi.registerDevice(Host.application(), "tok 1", "", IGNORE);
		assertEquals("mobile_devices/register device_token=tok+1&previous_device_token=&device_type=android", sent());

		Map<String, Boolean> prefs = new LinkedHashMap<String, Boolean>();
		prefs.put("board_creations", true);
		prefs.put("user_subscriptions", false);
		DalvivoApi.updateMobileDevice(Host.application(), "tok", prefs, IGNORE);
		// PUT is sent as _method in the body. Each preference becomes 1 for true and 0 for false,
		// in the LinkedHashMap's insertion order.
		assertEquals("mobile_devices device_token=tok&_method=PUT&notification_settings[board_creations]=1&notification_settings[user_subscriptions]=0", sent());

		// A delete is sent as a body carrying _method=DELETE.
		DalvivoApi.deleteAssociation(Host.application(), "reading_list_boards", "3", null, IGNORE);
		assertEquals("reading_list_boards/3 _method=DELETE", sent());
		DalvivoApi.logout(Host.application(), IGNORE);
		assertEquals("logout ", sent());

		// A GET puts the request's params into the query string and sends no body.
		DalvivoApi.getRequest(Host.application(), Board.createRequest("users", "1", "reading_list_boards").setOffset(10).setLimit(5), IGNORE);
		assertEquals("users/1/reading_list_boards?extra_fields=collaborators&offset=10&limit=5", sent());
	}

	@Test
	public void aUrlThatCannotBeOpenedIsAnsweredWithStatusZeroAndAnEndedServiceLeavesNoThread() throws InterruptedException {
		final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
		final Thread[] worker = new Thread[1];
		Intent intent = new Intent(Host.application(), HttpService.class)
				.putExtra(HttpService.URL, Host.server().baseUri().replaceFirst("^http://", "") + "boards/1")
				.putExtra(HttpService.METHOD, HttpService.GET)
				.putExtra(HttpService.RECEIVER, new ResultReceiver(null) {
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						worker[0] = Thread.currentThread();
						statuses.add(resultCode);
					}
				});
		// Starts the service with flags 0 and start id 1.
		ServiceController<HttpService> service = Robolectric.buildService(HttpService.class, intent).create().startCommand(0, 1);
		// Waits up to five seconds for the result; a URL that cannot be opened is reported as
		// status 0.
		assertEquals(Integer.valueOf(0), statuses.poll(5, TimeUnit.SECONDS));
		service.destroy();
		// Gives the worker up to five seconds to end after destroy; it must then be dead.
		worker[0].join(5000);
		assertFalse(worker[0].isAlive());
	}
}
