/*
 * Uses Model's static cache methods directly. Insert, update, join, unjoin and delete are
 * asynchronous, so each batch is flushed with Host.settle before reading back. A board is stored
 * once under its id. A request's parent and association join that row into a list, which is what
 * collection requests read back. The tests check what each request returns after updates, joins,
 * unjoins and deletes at element, parent, search and whole-table scope.
 */
package com.dalvivo.model;

import static org.junit.Assert.assertEquals;

import com.dalvivo.Host;
import com.dalvivo.HostTest;
import com.dalvivo.data.AssociatedCollectionRequest;
import com.dalvivo.data.CollectionRequest;
import com.dalvivo.data.ElementRequest;
import com.dalvivo.data.Request;
import com.dalvivo.data.SearchRequest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelCacheTest extends HostTest {
	/**
	 * Only id and title are set, since queries are compared as "id:title".
	 */
	private static Board board(String id, String title) {
		Board b = new Board();
		b.id = id;
		b.title = title;
		return b;
	}

	/** The cached models that the request reads back, as "id:title". */
	private static List<String> query(Request<Board> request) {
		final List<String> found = new ArrayList<String>();
		Model.query(request, new Model.QueryCallback<Board>() {
			public void call(List<Board> models) {
				for (Board b : models) {
					found.add(b.id + ":" + b.title);
				}
			}
		});
		Host.settle();
		return found;
	}

	@Test
	public void boardsAreCachedJoinedUpdatedUnjoinedAndDeleted() {
		Request<Board> reading = Board.createRequest("users", "7", "reading_list_boards");
		// Both bulkInsert and insert store the rows and join them to the reading list, giving
		// three rows in insert order.
		Model.bulkInsert(Arrays.asList(board("b1", "One"), board("b2", "Two")), reading);
		Model.insert(board("b3", "Three"), reading);
		Host.settle();
		assertEquals(Arrays.asList("b1:One", "b2:Two", "b3:Three"), query(reading));

		Model.update(board("b2", "Two again"), reading);
		// Updating an id that is not cached adds nothing; the reading list still holds two entries
		// after b1 is unjoined.
		Model.update(board("nobody", "None"), reading);
		Request<Board> featured = Board.createRequest("categories", "0", "featured_boards");
		// join links the cached b2 into a second list without inserting it again. unjoin drops
		// only b1's link: the element request and the whole collection still return it.
		Model.join("b2", featured);
		Model.unjoin("b1", reading);
		Host.settle();
		assertEquals(Arrays.asList("b2:Two again", "b3:Three"), query(reading));
		assertEquals(Arrays.asList("b2:Two again"), query(featured));
		assertEquals(Arrays.asList("b1:One"), query(Board.createRequest("b1")));
		assertEquals(Arrays.asList("b1:One", "b2:Two again", "b3:Three"), query(new CollectionRequest<Board>(Board.class)));

		// the element goes with its joins: cached again without one, no list holds it
		Model.delete(Board.createRequest("b2"));
		// An insert under the plain collection creates no join, so b2 is back in the table but in
		// neither list.
		Model.insert(board("b2", "Back"), new CollectionRequest<Board>(Board.class));
		Host.settle();
		assertEquals(Arrays.asList("b3:Three"), query(reading));
		assertEquals(Arrays.asList(), query(featured));
	}

	@Test
	public void deleteTakesTheElementTheParentsModelsOrTheWholeTable() {
		Request<Board> a = new AssociatedCollectionRequest<Board>(Board.class, "users", "1", "boards");
		Request<Board> b = new AssociatedCollectionRequest<Board>(Board.class, "users", "2", "boards");
		Request<Board> search = new SearchRequest<Board>(Board.class, "python");
		Model.bulkInsert(Arrays.asList(board("a1", "A1"), board("a2", "A2")), a);
		Model.bulkInsert(Arrays.asList(board("b1", "B1")), b);
		Model.bulkInsert(Arrays.asList(board("s1", "S1"), board("s2", "S2")), search);
		// s1 now belongs to both the search and user 2's boards.
		Model.join("s1", b);
		Host.settle();

		// an associated collection: its models and its joins go, other parents keep theirs
		Model.delete(a);
		Host.settle();
		assertEquals(Arrays.asList(), query(a));
		assertEquals(Arrays.asList(), query(new ElementRequest<Board>(Board.class, "a1")));
		// User 2's list is untouched, and a1 is gone from the table as well, as the element query
		// shows.
		assertEquals(Arrays.asList("b1:B1", "s1:S1"), query(b));

		// a search: the models found for that query go, with the rows of any other parent
		Model.delete(search);
		Host.settle();
		assertEquals(Arrays.asList(), query(search));
		// s1 leaves user 2's list with the search, so only b1 remains.
		assertEquals(Arrays.asList("b1:B1"), query(b));

		// the collection: the whole table and every join of the type
		Model.delete(new CollectionRequest<Board>(Board.class));
		Host.settle();
		assertEquals(Arrays.asList(), query(new CollectionRequest<Board>(Board.class)));
		// Re-inserting b1 brings back no join, so user 2's list stays empty.
		Model.insert(board("b1", "B1"), new CollectionRequest<Board>(Board.class));
		Host.settle();
		assertEquals(Arrays.asList(), query(b));
	}
}
