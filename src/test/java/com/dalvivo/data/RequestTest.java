/*
 * Checks four kinds of request: search, element, associated collection and plain collection. For
 * each it checks the URL path segments, the unique cache key, and the parent name, parent id and
 * association used to join rows. It also checks the flat list of parameters sent to the server.
 */
package com.dalvivo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalvivo.HostTest;
import com.dalvivo.model.Board;
import com.dalvivo.model.Category;
import com.dalvivo.model.Learning;
import com.dalvivo.model.User;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** What each kind of request asks the server for and how its rows are keyed and joined in the cache. */
public class RequestTest extends HostTest {
	@Test
	public void requestsBuildTheirPathKeyJoinAndParams() {
		// The search query is not part of the path; it appears in the key ("search" + query +
		// "boards"), as the parent id, and as the query parameter. The association is an empty
		// string.
		Request<Board> search = Board.createSearch("python").setOffset(10).setLimit(10);
		assertEquals(Arrays.asList("search", "boards"), Arrays.asList(search.getPath()));
		assertEquals("searchpythonboards", search.getUniqueKey());
		assertEquals(Arrays.asList("search", "python", ""),
				Arrays.asList(search.getParentResourceName(), search.getParentId(), search.getAssociation()));
		// Params form one flat list that alternates name and value. The search adds
		// extra_fields=collaborators on its own, ahead of offset and limit.
		assertEquals(Arrays.asList("query", "python", "extra_fields", "collaborators", "offset", "10", "limit", "10"),
				search.getParams());

		// Fields added with addField are joined by commas into one extra_fields value:
		// "profile,config".
		Request<User> user = new ElementRequest<User>(User.class, "7").addField("profile").addField("config");
		assertEquals(Arrays.asList("users", "7"), Arrays.asList(user.getPath()));
		assertEquals("users7", user.getUniqueKey());
		// An element request has no parent, so no join name is set.
		assertNull(user.getParentResourceName());
		assertEquals(Arrays.asList("extra_fields", "profile,config"), user.getParams());

		Request<Learning> learnings = new AssociatedCollectionRequest<Learning>(Learning.class, "boards", "1", "learnings");
		assertEquals(Arrays.asList("boards", "1", "learnings"), Arrays.asList(learnings.getPath()));
		assertEquals("boards1learnings", learnings.getUniqueKey());
		assertEquals(Arrays.asList("boards", "1", "learnings"),
				Arrays.asList(learnings.getParentResourceName(), learnings.getParentId(), learnings.getAssociation()));
		assertEquals(Collections.emptyList(), learnings.getParams());

		// A negative offset and limit are left out of the params, which leaves the list empty.
		Request<Category> categories = new CollectionRequest<Category>(Category.class).setOffset(-1).setLimit(-1);
		assertEquals(Arrays.asList("categories"), Arrays.asList(categories.getPath()));
		assertEquals("categories", categories.getUniqueKey());
		assertEquals(Collections.emptyList(), categories.getParams());
	}
}
