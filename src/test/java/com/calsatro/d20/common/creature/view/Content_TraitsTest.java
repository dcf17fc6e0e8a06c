/*
 * Tests the creature sheet's Traits tab over a template holding one trait keyed by
 * GenericTrait.makeKey. The first test listens on the table model while Reset is pressed and
 * records the row count at each change event. The second commits after Reset and expects the
 * template to have no traits left. The third shows the tab in a frame, double-clicks the Uses cell
 * to open its editor window, enters 200 and confirms, and expects the trait's available uses to
 * stay at 3. find walks the component tree and can also match a button's text.
 */
package com.calsatro.d20.common.creature.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The creature sheet's Traits tab: Reset empties the table it shows, and a commit stores the
 * table's traits in place of the creature's.
 */
class Content_TraitsTest {

	@Test
	void resetLeavesNoRowInTheTable() throws Exception {
		CreatureTemplate template = new CreatureTemplate();
		GenericTrait trait = new GenericTrait(null, (byte) 0, "Darkvision", "Race", new byte[] { -1, -1 }, "none", "", "");
		Map<String, GenericTrait> traits = new HashMap<>();
		traits.put(GenericTrait.makeKey(trait), trait);
		template.setTraits(traits);
		List<Integer> shownAfterChange = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			Content_Traits content = new Content_Traits(null, new CreatureInPlay(template), true);
			MultiSortTable table = find(content, MultiSortTable.class);
			// Records the row count at each model event. The assertion below needs at least one
			// event, with zero rows at every one.
			table.getModel().addTableModelListener(e -> shownAfterChange.add(table.getRowCount()));
			find(content, AbstractButton.class, "Reset").doClick();
		});
		// the table is told of the change, so it repaints without the removed row
		assertTrue(!shownAfterChange.isEmpty() && shownAfterChange.stream().allMatch(rows -> rows == 0), shownAfterChange.toString());
	}

	@Test
	void resetThenCommitRemovesTheTraits() throws Exception {
		CreatureTemplate template = new CreatureTemplate();
		GenericTrait trait = new GenericTrait(null, (byte) 0, "Darkvision", "Race", new byte[] { -1, -1 }, "none", "", "");
		Map<String, GenericTrait> traits = new HashMap<>();
		traits.put(GenericTrait.makeKey(trait), trait);
		template.setTraits(traits);
		SwingUtilities.invokeAndWait(() -> {
			Content_Traits content = new Content_Traits(null, new CreatureInPlay(template), true);
			find(content, AbstractButton.class, "Reset").doClick();
			content.commit(template);
		});
		assertTrue(template.getTraits().isEmpty(), template.getTraits().toString());
	}

	@Test
	void usesAbove127LeaveTheTraitUnchanged() throws Exception {
		CreatureTemplate template = new CreatureTemplate();
		// Rage starts with 3 uses, the value the assertion expects to find again after the edit.
		GenericTrait trait = new GenericTrait(null, (byte) 0, "Rage", "Class", new byte[] { 3, 3 }, "Per Day", "", "");
		Map<String, GenericTrait> traits = new HashMap<>();
		traits.put(GenericTrait.makeKey(trait), trait);
		template.setTraits(traits);
		// Made outside invokeAndWait, so the finally block can dispose it even when the lambda
		// throws.
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				Content_Traits content = new Content_Traits(null, new CreatureInPlay(template), true);
				frame.add(content);
				frame.pack();
				// Shown, so the click acts on a table that is on screen.
				frame.setVisible(true);
				MultiSortTable table = find(content, MultiSortTable.class);
				// Column 3 is the Uses cell; the click goes to the centre of row 0's cell.
				Rectangle uses = table.getCellRect(0, 3, true);
				// a double click on the Uses cell opens its editor
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, (int) uses.getCenterX(), (int) uses.getCenterY(), 2, false, MouseEvent.BUTTON1));
				// The editor is taken to be the newest window, the last one in Window.getWindows,
				// and is cast to JWindow.
				Window[] windows = Window.getWindows();
				JWindow gump = (JWindow) windows[windows.length - 1];
				// 200 is beyond 127, the largest byte value.
				find(gump, JTextField.class).setText("200");
				find(gump, AbstractButton.class, "OK").doClick();
			});
		} finally {
			// Disposed on the event thread, even when the lambda failed.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
		assertEquals(3, trait.getAvailableUses());
	}

	private static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, null);
	}

	/**
	 * With text given, a component of the type is cast to AbstractButton to compare its text, so
	 * text only suits button types. Returns the first depth-first match, or null.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (null == text || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container && null != find((Container) k, type, text))
				return find((Container) k, type, text);
		}
		return null;
	}
}
