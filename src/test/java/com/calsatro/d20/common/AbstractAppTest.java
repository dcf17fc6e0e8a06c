package com.calsatro.d20.common;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.calsatro.d20.common.handout.HandoutGump;

import bibliothek.util.xml.XElement;

import org.junit.jupiter.api.Test;

/**
 * The docks file: a gump's dock layout written to it can be read back through the gump factory.
 */
class AbstractAppTest {

	@Test
	void aGumpLayoutReadBackFromTheDocksFileIsReadWithoutThrowing() {
		XElement element = new XElement("layout");
		new AbstractApp.GumpDockableLayout("Handout", new HandoutGump(null, null)).writeXML(element);
		AbstractApp.GumpDockableFactory factory = new AbstractApp.GumpDockableFactory();
		AbstractApp.GumpDockableLayout readBack = factory.create();
		readBack.readXML(element);
		assertDoesNotThrow(() -> factory.read(readBack));
	}
}
