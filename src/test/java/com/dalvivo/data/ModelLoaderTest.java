/*
 * Drives ModelLoader against the server from Host.server(). assertLoad checks how many rows a load
 * reads from the cache right away and whether that load starts a network fetch. It then waits with
 * Host.settle until the fetch has ended and its result is stored. The first test walks two pages
 * of the recommended boards, then a forced reload, a single board and an id the server lacks. The
 * second test routes every HTTP request through a local server that answers with an HTML page,
 * then checks that nothing was cached and that the next load fetches again.
 */
package com.dalvivo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.model.Board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** When a loader asks the server, read off what it delivers from DalvivoDB and whether it started a fetch. */
public class ModelLoaderTest extends HostTest {
	/**
	 * The loader rewrites the request's paging for the page it is given: for page 1 the request's
	 * offset becomes 10, as asserted below.
	 */
	static ModelLoader<Board> page(Request<Board> request, int page) {
		return new ModelLoader<Board>(Host.application(), request, page);
	}

	static Request<Board> recommended() {
		return Board.createRequest("categories", "0", "recommended_boards");
	}

	/**
	 * rows is what loadInBackground returns from the cache before any fetch lands. fetches says
	 * whether that call started a request. After Host.settle the fetch must be over, so the next
	 * assertLoad sees what it stored.
	 */
	static void assertLoad(ModelLoader<Board> loader, int rows, boolean fetches) {
		assertEquals(rows, loader.loadInBackground().size());
		assertEquals(fetches, loader.isFetching());
		Host.settle();
		assertFalse(loader.isFetching());
	}

	@Test
	public void loaderFetchesWhatTheCacheLacksOnce() {
		Host.server();
		ModelLoader<Board> first = page(recommended(), 0);
		// With an empty cache the first load returns 0 rows and fetches. The next load returns the
		// 10 stored rows without fetching, and a new loader for the same page also finds them
		// without fetching.
		assertLoad(first, 0, true);
		assertLoad(first, 10, false);
		assertLoad(page(recommended(), 0), 10, false);

		Request<Board> request = recommended();
		ModelLoader<Board> second = page(request, 1);
		assertEquals(10, request.getOffset());
		// Page 1 first returns page 0's 10 cached rows and fetches; after that it returns 12 rows
		// in all. A new loader for page 1 still fetches, although 12 rows are cached.
		assertLoad(second, 10, true);
		assertLoad(second, 12, false);
		assertLoad(page(recommended(), 1), 12, true);

		// A forced load of page 1 resets the shared request to offset 0 with limit 20, so one call
		// covers pages 0 and 1 at 10 rows a page.
		ModelLoader<Board> forced = page(request, 1);
		forced.setForceFetch(true);
		assertLoad(forced, 12, true);
		assertEquals(0, request.getOffset());
		assertEquals(20, request.getLimit());

		ModelLoader<Board> board = new ModelLoader<Board>(Host.application(), Board.createRequest("2"));
		assertLoad(board, 0, true);
		assertLoad(board, 1, false);
		assertLoad(new ModelLoader<Board>(Host.application(), Board.createRequest("2")), 1, false);

		// The server has no board "999", so the fetch stores nothing. Even so, the second load on
		// the same loader does not fetch again.
		ModelLoader<Board> missing = new ModelLoader<Board>(Host.application(), Board.createRequest("999"));
		assertLoad(missing, 0, true);
		assertLoad(missing, 0, false);
	}

	@Test
	public void aPageThatIsNotTheModelsJsonStoresNothingAndTheNextLoadFetchesAgain() throws IOException {
		Host.server();
		// a Wi-Fi sign-in page answers every request with 200
		HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		portal.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = "<html>Sign in to use this Wi-Fi</html>".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		portal.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, portal.getAddress());
		// The previous selector is kept so the finally block can restore it; otherwise later loads
		// would still go to the stopped portal.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			// The fetch is made, but the HTML cannot be read as boards, so no rows appear.
			assertLoad(page(recommended(), 0), 0, true);
		} finally {
			ProxySelector.setDefault(direct);
			portal.stop(0);
		}
		// With the normal route restored, a new loader fetches again because the portal's answer
		// left nothing in the cache; the load after that reads the 10 stored rows.
		assertLoad(page(recommended(), 0), 0, true);
		assertLoad(page(recommended(), 0), 10, false);
	}
}
