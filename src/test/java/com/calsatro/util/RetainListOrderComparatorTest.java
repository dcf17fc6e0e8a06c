/*
 * Sorts lists with a comparator built from a reference order: listed items keep that order, and an
 * unlisted one goes to the end, or to the start once new items go to top.
 */
package com.calsatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Items missing from the original list sort after the listed ones by default, before them with
 * setNewItemsToTop.
 */
class RetainListOrderComparatorTest {

	@Test
	void unlistedItemsGoAfterListedOnesByDefault() {
		List<String> rows = new ArrayList<>(List.of("Mike", "Alpha", "Zulu"));
		rows.sort(new RetainListOrderComparator<>(List.of("Zulu", "Alpha")));
		// Zulu comes before Alpha because of the reference list, not the alphabet; Mike is
		// unlisted.
		assertEquals(List.of("Zulu", "Alpha", "Mike"), rows);
	}

	@Test
	void unlistedItemsGoFirstWithNewItemsToTop() {
		List<String> rows = new ArrayList<>(List.of("Alpha", "Mike", "Zulu"));
		RetainListOrderComparator<String> comparator = new RetainListOrderComparator<>(List.of("Zulu", "Alpha"));
		comparator.setNewItemsToTop(true);
		rows.sort(comparator);
		assertEquals(List.of("Mike", "Zulu", "Alpha"), rows);
	}
}
