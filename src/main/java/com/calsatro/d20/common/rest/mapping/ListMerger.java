package com.calsatro.d20.common.rest.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.ListMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Merges a list sent by a web page into the list it was made from. The page sends the whole list:
 * an element carrying the "hash" of an existing element keeps that element as it is, any other
 * element is built anew by the mapper, and existing elements the page left out are dropped. The
 * order is the page's.
 */
public final class ListMerger {

	private static final String HASH = "hash";

	private ListMerger() {
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> mergeList(List<T> oldList, ArrayNode data, ListMapper mapper) throws IncorrectJSONException {
		ArrayList<T> merged = new ArrayList<T>();
		for (JsonNode node : data) {
			T old = findByHash(oldList, node);
			if (old != null) {
				merged.add(old);
			} else {
				// A null from the mapper means an incomplete element, which is skipped.
				T created = (T) mapper.mapArrayElementToObject(node);
				if (created != null)
					merged.add(created);
			}
		}
		return merged;
	}

	public static Object[] mergeArray(Object[] oldArray, ArrayNode data, ListMapper mapper) throws IncorrectJSONException {
		List<Object> old = oldArray != null ? Arrays.asList(oldArray) : new ArrayList<Object>();
		return mergeList(old, data, mapper).toArray();
	}

	private static <T> T findByHash(List<T> oldList, JsonNode node) {
		if (oldList == null || node == null || !node.isObject())
			return null;
		JsonNode hash = node.get(HASH);
		if (hash == null || hash.isNull() || hash.asText().isEmpty())
			return null;
		for (T element : oldList) {
			if (element != null && String.valueOf(element.hashCode()).equals(hash.asText()))
				return element;
		}
		return null;
	}
}
