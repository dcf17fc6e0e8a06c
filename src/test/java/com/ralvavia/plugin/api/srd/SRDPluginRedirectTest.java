/*
 * Checks that redirect takes the target URL from a search result link's q parameter, dropping the
 * trailing &sa part.
 */
package com.ralvavia.plugin.api.srd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SRDPluginRedirectTest {

	@Test
	void redirectsToTheFirstSecureResult() {
		String html = "<div id=\"ires\"><a href=\"/url?q=https://www.d20pfsrd.com/magic/fireball/&sa=U\">Fireball</a></div>";
		assertEquals("https://www.d20pfsrd.com/magic/fireball/", new SRDPluginRedirect().redirect(html));
	}
}
