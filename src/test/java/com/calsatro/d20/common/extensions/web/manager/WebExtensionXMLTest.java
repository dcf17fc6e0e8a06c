/*
 * Round-trips a set of two WebExtension values through XML.toXML and XML.fromXML in a temporary
 * file. It compares the sets with equals, then checks fields by name: Sheet keeps UIN 42 and its
 * enabled flag, and the other entry reads back as default.
 */
package com.calsatro.d20.common.extensions.web.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.util.XML;

import java.io.File;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web extensions file (T4) is the extension set written with the application's XML settings.
 */
class WebExtensionXMLTest {

	@Test
	@SuppressWarnings("unchecked")
	void extensionsSurviveTheirPreferenceFile(@TempDir Path dir) throws Exception {
		Set<WebExtension> extensions = new HashSet<>();
		extensions.add(new WebExtension("Discord", "https://discordapp.com/channels/@me", false, true));
		// The six-argument constructor carries a UIN, 42L here; the four-argument one above takes
		// none.
		extensions.add(new WebExtension("Sheet", "http://localhost:8090/sheet", 42L, true, false, false));

		File file = dir.resolve("web_extensions.xml").toFile();
		XML.toXML(extensions, file);
		Set<WebExtension> read = (Set<WebExtension>) XML.fromXML(file);

		// Set equality goes through WebExtension's equals and hashCode, so it holds only if those
		// cover the read-back fields.
		assertEquals(extensions, read);
		for (WebExtension ext : read) {
			if (ext.getName().equals("Sheet")) {
				assertEquals(Long.valueOf(42L), ext.getUIN());
				assertTrue(ext.isEnabled());
			} else {
				assertTrue(ext.isDefault());
			}
		}
	}
}
