/*
 * Checks that ListMerger.mergeList rebuilds a list from a JSON page, reusing an existing object
 * whose hash an element names and building the others with the given function.
 */
package com.calsatro.d20.common.rest.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ListMergerTest {

	@Test
	void keepsElementsByHashBuildsNewOnesAndDropsTheRest() throws Exception {
		StringBuilder kept = new StringBuilder("kept"), dropped = new StringBuilder("dropped");
		// StringBuilder keeps Object's identity hash, so only the kept instance can match; the
		// third element has no name, the function returns null for it, and the test expects no
		// entry from it.
		ArrayNode page = (ArrayNode) new ObjectMapper().readTree(
				"[{\"name\":\"new\"}, {\"hash\":" + kept.hashCode() + ",\"name\":\"ignored\"}, {\"incomplete\":true}]");

		List<Object> merged = ListMerger.mergeList(new ArrayList<Object>(Arrays.asList(dropped, kept)), page,
				node -> node.has("name") ? node.get("name").asText() : null);

		assertEquals(2, merged.size());
		assertEquals("new", merged.get(0));
		assertSame(kept, merged.get(1));
	}
}
