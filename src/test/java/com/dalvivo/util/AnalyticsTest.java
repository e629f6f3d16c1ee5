/*
 * Checks the analytics the app sends from its screen lifecycle, read back from the test server's
 * event log, where each hit is a map of its parameters. Tests note the log size before finishing
 * the activities and then look only at later entries that carry the signed-in user's id in cid.
 * The first test routes every connection through a proxy on a closed port to make one post fail
 * and expects the queued event to arrive with the next pause; the second reads the GAV3 log tag
 * for the campaign fields a push intent adds.
 */
package com.dalvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.model.User;
import com.dalvivo.server.State;
import com.dalvivo.ui.ExploreActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AnalyticsTest extends HostTest {
	@Test
	public void aPausePostsTheQueuedEventsAndAFailedPostKeepsThemForTheNext() throws IOException {
		User me = signIn("reader@example.com", "secret123");
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		// Taken after launch, so only what finishing sends is counted.
		int before = logSize();
		Host.finishAll();
		List<Map<String, String>> posted = whatsNewSince(before, me.id);
		// One Whats New event: category Explore, action Viewed, value 1, device-type Android and
		// the tracking id.
		assertEquals(1, posted.size());
		Map<String, String> event = posted.get(0);
		assertEquals("event", event.get("t"));
		assertEquals("Explore", event.get("ec"));
		assertEquals("Viewed", event.get("ea"));
		assertEquals("1", event.get("ev"));
		assertEquals("Android", event.get("device-type"));
		assertEquals("UA-XXXXXXX-XX", event.get("tid"));

		// the post fails: the log gets nothing, and the next pause sends both screens' events
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		before = logSize();
		// The default selector is put back in finally so later connections in this JVM go direct
		// again.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(unreachable());
		try {
			Host.finishAll();
		} finally {
			ProxySelector.setDefault(direct);
		}
		// An unchanged log means the post failed; the next screen's pause must then carry the kept
		// event and its own, two in all.
		assertEquals(before, logSize());
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.finishAll();
		assertEquals(2, whatsNewSince(before, me.id).size());
	}

	@Test
	public void aScreenViewNamesItsScreenAndAPushsCampaignGoesWithTheHits() {
		User me = signIn("reader@example.com", "secret123");
		// Cleared so only hits from this launch are scanned.
		ShadowLog.clear();
		// Source, medium and campaign extras of a push; the appview hit must carry them as cs, cm
		// and cn.
		Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN).putExtra(DalvivoTracker.FIELD_SOURCE, "dalvivo")
				.putExtra(DalvivoTracker.FIELD_MEDIUM, "push_notification").putExtra(DalvivoTracker.FIELD_CAMPAIGN, "board_creations"));
		int before = logSize();
		Host.finishAll();
		boolean campaign = false;
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GAV3")) {
			campaign |= hit.msg.contains("&t=appview") && hit.msg.contains("&cs=dalvivo")
					&& hit.msg.contains("&cm=push_notification") && hit.msg.contains("&cn=board_creations");
		}
		assertTrue(campaign);

		List<String> screens = new ArrayList<String>();
		State state = Host.server().state;
		synchronized (state) {
			// Each appview from this user since the launch names its screen in cd, and every one
			// must be Explore.
			for (Map<String, String> event : state.log.subList(before, state.log.size())) {
				if ("appview".equals(event.get("t")) && me.id.equals(event.get("cid"))) {
					screens.add(event.get("cd"));
				}
			}
		}
		assertTrue(screens.size() > 0);
		assertEquals(Collections.nCopies(screens.size(), "Explore"), screens);
	}

	/** Sends every connection to a port where nothing listens. */
	private static ProxySelector unreachable() throws IOException {
		// Port 0 takes a free loopback port; once the socket is closed nothing listens there, so
		// proxied connections are refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(socket.getInetAddress(), socket.getLocalPort()));
		socket.close();
		return new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		};
	}

	private static int logSize() {
		State state = Host.server().state;
		synchronized (state) {
			return state.log.size();
		}
	}

	/** The "Whats New" tab views that reached the server's log since then, from this user. */
	private static List<Map<String, String>> whatsNewSince(int from, String userId) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		State state = Host.server().state;
		synchronized (state) {
			for (Map<String, String> event : state.log.subList(from, state.log.size())) {
				// el names the tab and cid the user, so other tabs' and users' events are skipped.
				if ("Whats New".equals(event.get("el")) && userId.equals(event.get("cid"))) {
					found.add(event);
				}
			}
		}
		return found;
	}
}
