package com.calsatro.d20.common.map.template;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.Rules;
import com.calsatro.d20.dm.MapShowingDM;
import com.calsatro.d20.dm.map.DMMapModel;

import java.awt.Point;
import java.awt.geom.Point2D;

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

	@Test
	void coverageFollowsCellsToggledOnAndOff() throws Exception {
		MapShowingDM.install(new DMMapModel());
		MapTemplate template = new MapTemplate();
		template.toggleCell(new Point(2, 3));
		// a point half a cell off overlaps the cell's mesh
		assertTrue(template.isCellCovered(new Point2D.Double(2.5, 3)));

		// a cell toggled on after a coverage check is covered there too
		template.toggleCell(new Point(6, 3));
		assertTrue(template.isCellCovered(new Point2D.Double(6.5, 3)));

		// a lone cell toggled off leaves no coverage behind
		template.toggleCell(new Point(2, 3));
		assertFalse(template.isCellCovered(new Point2D.Double(2.5, 3)));
	}
}
