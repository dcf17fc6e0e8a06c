package com.calsatro.d20.common.creature.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.table.MultiSortTable;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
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

	private static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, null);
	}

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
