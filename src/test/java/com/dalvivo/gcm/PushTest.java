/*
 * Covers push messaging end to end. After sign-in, GcmUtil registers the device token with the
 * server once. Each GCM intent given to GcmBroadcastReceiver posts a notification whose content
 * intent opens a board, a profile or Explore, and carries tracking extras. The server's device
 * table is shared with its threads, so it is read and changed only while holding a lock on the
 * state. A message of type "likes" posts nothing.
 */
package com.dalvivo.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkDispatcher;
import com.dalvivo.Dalvivo;
import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.server.State;
import com.dalvivo.ui.BoardActivity;
import com.dalvivo.ui.ExploreActivity;
import com.dalvivo.ui.ProfileActivity;

import org.junit.Test;

import java.util.List;

public class PushTest extends HostTest {
	@Test
	public void signInRegistersTheDeviceOnceAndMessagesPostNotificationsThatOpenTheirScreen() throws Exception {
		signIn("reader@example.com", "secret123");
		// what LoginFragment.onAuthSuccess does after each sign-in
		GcmUtil.checkRegistration(Dalvivo.getInstance());
		Host.settle();
		String token = GcmUtil.getRegistrationId(Host.application());
		State state = Host.server().state;
		synchronized (state) {
			State.Device device = state.devices.remove(token);
			assertEquals("1", device.userId);
			assertEquals("android", device.type);
		}
		// a later sign-in finds the id kept and does not register again
		GcmUtil.checkRegistration(Dalvivo.getInstance());
		Host.settle();
		synchronized (state) {
			assertFalse(state.devices.containsKey(token));
		}

		// Puts an image path on the server's own host so the notification's picture can be loaded.
		String image = Host.server().baseUri().replace("/v3/", "/images/board-4-w64h64.png");
		Notification board = receive("type", "board_creations", "message", "New board", "board_id", "4", "image_url", image);
		// A message with image_url gets its picture loaded as the large icon.
		assertNotNull(board.getLargeIcon());
		// getSavedIntent reads the intent wrapped in the PendingIntent. For a board_creations
		// message the medium is push_notification and the campaign is the message type.
		Intent opens = shadowOf(board.contentIntent).getSavedIntent();
		assertEquals("push_notification", opens.getStringExtra("utm_medium"));
		assertEquals("board_creations", opens.getStringExtra("utm_campaign"));
		// Sending the PendingIntent starts the screen, and Host.next returns it.
		board.contentIntent.send();
		Activity screen = Host.next();
		assertTrue(screen instanceof BoardActivity);
		assertEquals("4", screen.getIntent().getStringExtra("com.dalvivo.extra.BoardId"));

		// A broadcast naming a User resource opens that profile. Its campaign comes from the
		// message's own utm_campaign, and its medium is broadcast_notification.
		Notification user = receive("type", "broadcast", "message", "Meet Ada", "resource", "User", "user_id", "2", "utm_campaign", "spring");
		// Without image_url no picture is loaded, so there is no large icon.
		assertNull(user.getLargeIcon());
		opens = shadowOf(user.contentIntent).getSavedIntent();
		assertEquals(ProfileActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("2", opens.getStringExtra("com.dalvivo.extra.UserId"));
		assertEquals("dalvivo", opens.getStringExtra("utm_source"));
		assertEquals("broadcast_notification", opens.getStringExtra("utm_medium"));
		assertEquals("spring", opens.getStringExtra("utm_campaign"));

		// a broadcast about no resource opens Explore; its image is fetched on the same threads
		int fetchers = imageFetchers();
		Notification news = receive("type", "broadcast", "message", "Something new", "image_url", image);
		assertEquals(ExploreActivity.class.getName(), shadowOf(news.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(fetchers, imageFetchers());

		// Records how many notifications exist, so the "likes" message can be shown to add none.
		int posted = notifications().size();
		new GcmBroadcastReceiver().onReceive(Host.application(), message("type", "likes", "message", "Someone liked it"));
		Host.settle();
		assertEquals(posted, notifications().size());
	}

	/**
	 * Builds the intent with the action and category that GCM delivers. Extras alternate key and
	 * value; an odd count would index past the array end at extras[i + 1].
	 */
	private static Intent message(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dalvivo");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** Delivers a GCM message as the system does and returns the notification that it posts. */
	private static Notification receive(String... extras) {
		// Notifications present before the message are removed from the list afterwards, so
		// exactly one new notification must remain.
		List<Notification> before = notifications();
		new GcmBroadcastReceiver().onReceive(Host.application(), message(extras));
		Host.settle();
		List<Notification> all = notifications();
		all.removeAll(before);
		assertEquals(1, all.size());
		Notification posted = all.get(0);
		// extras[3] is the value of the second pair, so callers must pass "message" second. For
		// example, ("type", "board_creations", "message", "New board") expects the text "New
		// board".
		assertEquals(extras[3], posted.extras.getString(Notification.EXTRA_TEXT));
		return posted;
	}

	/**
	 * Counts live Volley NetworkDispatcher threads, the workers that run image and other requests.
	 */
	private static int imageFetchers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			count += thread instanceof NetworkDispatcher && thread.isAlive() ? 1 : 0;
		}
		return count;
	}

	/**
	 * Robolectric's shadow of the NotificationManager lists every notification posted so far.
	 */
	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
