package com.calsatro.d20.common.rest.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class JSONConstants {

	/**
	 * The properties shown of a creature the requester does not control.
	 */
	public static final List<String> basicCreatureInfoFields = Collections.unmodifiableList(Arrays.asList(
			"name", "type", "subType", "size", "alignment", "team", "description"));

	private JSONConstants() {
	}
}
