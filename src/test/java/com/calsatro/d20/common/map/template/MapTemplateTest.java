package com.calsatro.d20.common.map.template;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.dm.MapShowingDM;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Point;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MapTemplateTest {

	@AfterEach
	void forgetApp() {
		Rules.getInstance().setAbstractApp(null);
	}

	@Test
	void lineCellsCoverTheCreaturesOnThemAndMissTheOthers() throws Exception {
		MapShowingDM.install(new DMMapModel());
		MapTemplate line = new MapTemplate();
		// as TemplateMode_Line.floodArea plots a line: cleared, then one Point a cell
		line.clear();
		for (int x = 2; x <= 5; x++)
			line.toggleCell(new Point(x, 3));

		// as targetCreaturesBeneath asks for each cell of a creature's footprint
		assertTrue(line.isCellCovered(new Point(4, 3)));
		assertFalse(line.isCellCovered(new Point(4, 5)));
		assertFalse(line.isCellCovered(new Point(9, 3)));
	}
}
