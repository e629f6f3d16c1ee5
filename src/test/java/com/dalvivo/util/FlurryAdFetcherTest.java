/*
 * Exercises FlurryAdFetcher's prefetch queue. Every new value sent to the change listener is
 * recorded and read as a queue size, and fetch answers are driven by calling the fetcher's
 * listener directly with the ads in its private in-flight list. The test covers that each index
 * keeps the ad it was given until a refresh, that an ad fetched without its images is not queued,
 * and that three failures or three imageless ads in a row stop the refill until refreshAds starts
 * it again.
 */
package com.dalvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;

import org.junit.Test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FlurryAdFetcherTest extends HostTest {
	@Test
	public void eachIndexKeepsItsAdAndTheQueueRefillsUntilThreeFailedFetches() {
		final List<Object> sizes = new ArrayList<Object>();
		FlurryAdFetcher fetcher = new FlurryAdFetcher();
		fetcher.setOnAdChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// The values are queue sizes: 1 after the first prefetch, 0 after destroyAllAds.
				sizes.add(event.getNewValue());
			}
		});
		fetcher.prefetchAds(Host.application());
		Host.settle();
		assertEquals(1, fetcher.getPrefetchedAdsSize());
		assertTrue(sizes.contains(1));

		FlurryAdNative first = fetcher.getAdForIndex(4);
		Host.settle();
		// The same index keeps the same ad even after settling, while another index gets a
		// different one.
		assertSame(first, fetcher.getAdForIndex(4));
		FlurryAdNative second = fetcher.getAdForIndex(9);
		assertNotNull(second);
		assertNotSame(first, second);

		// an ad without its images is not queued; a refresh gives the index a new ad
		fetcher.refreshAds();
		Host.settle();
		// An ad made here has no images, so it is not queued and the size stays 1.
		fetcher.listener.onFetched(new FlurryAdNative(Host.application(), "Android Ad"));
		assertEquals(1, fetcher.getPrefetchedAdsSize());
		assertNotSame(first, fetcher.getAdForIndex(4));
		Host.settle();

		// three failed fetches in a row stop the refill; a refresh starts it again
		fetcher.destroyAllAds();
		assertEquals(0, sizes.get(sizes.size() - 1));
		fetcher.prefetchAds(Host.application());
		for (int i = 0; i < 3; i++) {
			// Each failure answers the head of the in-flight list; after three, nothing is being
			// fetched.
			fetcher.listener.onError(inFlight(fetcher).get(0), FlurryAdErrorType.FETCH, 1);
		}
		assertTrue(inFlight(fetcher).isEmpty());
		Host.settle();
		// Nothing is queued, so index 1 gets no ad, and no refill follows.
		assertNull(fetcher.getAdForIndex(1));
		Host.settle();
		assertFalse(fetcher.hasAd());
		fetcher.refreshAds();
		// refreshAds restarts fetching, but the ad only arrives after settling.
		assertNull(fetcher.getAdForIndex(1));
		Host.settle();
		assertNotNull(fetcher.getAdForIndex(1));

		// three ads in a row without their images stop the refill as failed fetches do
		fetcher.destroyAllAds();
		fetcher.prefetchAds(Host.application());
		for (int i = 0; i < 3; i++) {
			fetcher.listener.onFetched(inFlight(fetcher).get(0));
		}
		assertTrue(inFlight(fetcher).isEmpty());
		Host.settle();
		assertFalse(fetcher.hasAd());
	}

	/** The ads being fetched, which only the ad network's answer reaches. */
	@SuppressWarnings("unchecked")
	private static List<FlurryAdNative> inFlight(FlurryAdFetcher fetcher) {
		try {
			// Read by reflection because the field is private; a missing field turns into an
			// AssertionError.
			Field field = FlurryAdFetcher.class.getDeclaredField("mFetchingAdsList");
			field.setAccessible(true);
			return (List<FlurryAdNative>) field.get(fetcher);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
