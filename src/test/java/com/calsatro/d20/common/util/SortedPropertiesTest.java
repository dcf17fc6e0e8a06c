/*
 * Checks that SortedProperties.store writes its keys in sorted order rather than the order they
 * were put in.
 */
package com.calsatro.d20.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortedPropertiesTest {

	@Test
	void storeWritesKeysInOrder() throws IOException {
		SortedProperties props = new SortedProperties();
		props.put("Skills", "3");
		props.put("ClassName", "Bard");
		props.put("HitDie", "d6");

		StringWriter out = new StringWriter();
		props.store(out, null);

		List<String> keys = new ArrayList<>();
		// Comment lines starting with # and blank lines are skipped; each remaining line yields
		// the text before its equals sign as a key.
		for (String line : out.toString().split("\\R"))
			if (!line.startsWith("#") && !line.isEmpty())
				keys.add(line.substring(0, line.indexOf('=')));
		assertEquals(List.of("ClassName", "HitDie", "Skills"), keys);
	}
}
