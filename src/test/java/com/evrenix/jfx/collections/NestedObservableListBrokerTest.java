package com.evrenix.jfx.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.Test;

/**
 * A replace in the nested list keeps the elements it puts back in the containing list.
 */
class NestedObservableListBrokerTest {

	@Test
	void replacedContentsKeepRetainedElements() {
		ObservableList<String> containing = FXCollections.observableArrayList();
		ObservableList<String> nested = FXCollections.observableArrayList("a", "b");
		new NestedObservableListBroker<>(containing, nested);

		nested.setAll("b", "c");
		nested.set(0, "b");

		assertEquals(List.of("b", "c"), containing.sorted());
	}
}
