/*
 * Checks that ImageLoader retries an image whose earlier load failed when a view asks again,
 * rather than keeping the failure. The URL points at an upload key the server does not have yet,
 * so the first load leaves the placeholder; the test then stores a real image's bytes under that
 * key and asks again.
 */
package com.dalvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.R;
import com.dalvivo.server.State;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

public class ImageLoaderTest extends HostTest {
	/** Lets the requests answer, and the main looper's clock run on for the loader's batched answers. */
	private static void answered() {
		Host.settle();
		// 200 ms of looper time lets the loader's delayed delivery run before the view is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Host.settle();
	}

	@Test
	public void aViewWhoseImageFailedToLoadGetsItWhenItAsksAgain() throws IOException {
		String base = Host.server().baseUri();
		String key = "retry-" + System.nanoTime();
		// An uploads path with a nanoTime key is unknown to the server on the first request.
		String url = base.replace("/v3/", "/uploads/" + key + ".jpg");
		// Fade-in is off so the drawable is set directly and its resource id can be read.
		ImageLoader loader = new ImageLoader(Host.application(), R.drawable.placeholder).setFadeInImage(false);
		ImageView view = new ImageView(Host.application());
		loader.get(url, view);
		answered();
		assertEquals(R.drawable.placeholder, shadowOf(view.getDrawable()).getCreatedFromResId());

		// the image is there now
		State.Upload upload = new State.Upload();
		try (InputStream in = new URL(base.replace("/v3/", "/images/board-4-w8h8.png")).openStream()) {
			upload.bytes = in.readAllBytes();
		}
		synchronized (Host.server().state) {
			Host.server().state.uploads.put(key, upload);
		}
		loader.get(url, view);
		answered();
		assertNotEquals(R.drawable.placeholder, shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
