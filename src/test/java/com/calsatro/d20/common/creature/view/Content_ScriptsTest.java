/*
 * Exercises the pool table of the creature sheet. Each test gives a CreatureInPlay's template
 * local pools, builds Content_Scripts on the event thread, presses buttons found by their label,
 * and commits into the same creature. It then reads the template's pool list. The cases are Reset
 * restoring charges, a commit before Reset, a Delete followed by an edit of the remaining pool,
 * and a Copy that must not share state with its original. The helpers build AT_WILL pools and
 * search the component tree by type or by button text.
 */
package com.calsatro.d20.common.creature.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.lf.table.MultiSortTable;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.PoolUsageTypes;
import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/**
 * The creature sheet's pools: Reset gives every stored pool its charges back and keeps the pools,
 * also after the sheet has committed into its own creature.
 */
class Content_ScriptsTest {

	@Test
	void resetRestsTheStoredPoolsAndCommitKeepsThem() throws Exception {
		CreatureInPlay creature = new CreatureInPlay(new CreatureTemplate());
		// Rage starts at 1 of 3 charges and Ki at 0 of 5, so Reset has something to restore in
		// both.
		creature.getTemplate().getCreaturePoolContainer().getLocalPools().add(pool("Rage", 3, 1));
		creature.getTemplate().getCreaturePoolContainer().getLocalPools().add(pool("Ki", 5, 0));
		SwingUtilities.invokeAndWait(() -> {
			Content_Scripts content = new Content_Scripts(null, creature, true);
			button(content, "Reset").doClick();
			content.commit(creature);
		});
		List<Pool> pools = creature.getTemplate().getCreaturePoolContainer().getLocalPools();
		assertEquals(2, pools.size());
		// After Reset and commit, both pools are still there in their order, with full charges of
		// 3 and 5.
		assertEquals(3, pools.get(0).getRemainingCharges());
		assertEquals(5, pools.get(1).getRemainingCharges());
	}

	@Test
	void resetAfterACommitIntoTheSameCreatureKeepsThePools() throws Exception {
		CreatureInPlay creature = new CreatureInPlay(new CreatureTemplate());
		creature.getTemplate().getCreaturePoolContainer().getLocalPools().add(pool("Rage", 3, 1));
		SwingUtilities.invokeAndWait(() -> {
			Content_Scripts content = new Content_Scripts(null, creature, true);
			// as the sheet's Print does before it prints
			content.commit(creature);
			// The first commit writes into the very creature the sheet was built from. Reset after
			// that must still leave the one pool in place.
			button(content, "Reset").doClick();
			content.commit(creature);
		});
		assertEquals(1, creature.getTemplate().getCreaturePoolContainer().getLocalPools().size());
	}

	@Test
	void aDeletedPoolStaysDeletedWhenAnotherPoolIsEdited() throws Exception {
		CreatureInPlay creature = new CreatureInPlay(new CreatureTemplate());
		Pool ki = pool("Ki", 5, 0);
		creature.getTemplate().getCreaturePoolContainer().getLocalPools().add(pool("Rage", 3, 1));
		creature.getTemplate().getCreaturePoolContainer().getLocalPools().add(ki);
		SwingUtilities.invokeAndWait(() -> {
			Content_Scripts content = new Content_Scripts(null, creature, true);
			((MultiSortTable) find(content, MultiSortTable.class)).setSelectedModelRow(0);
			// answers Yes to "Delete 1 Trait(s)?"
			Timer yes = new Timer(100, e -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && null != find(w, JOptionPane.class))
						((JOptionPane) find(w, JOptionPane.class)).setValue(JOptionPane.YES_OPTION);
			});
			// Delete's confirmation is modal, so doClick does not return until it is answered. The
			// Swing Timer fires on the event thread while the dialog pumps events, and answers Yes
			// in any showing JOptionPane.
			yes.start();
			button(content, "Delete").doClick();
			// Stopped once Delete has returned, so later dialogs are not answered.
			yes.stop();
			// as the pool editor's OK does after Ki is edited
			content.update(ki);
			// The commit after Ki's edit must not bring the deleted Rage back: one pool, Ki, is
			// expected.
			content.commit(creature);
		});
		List<Pool> pools = creature.getTemplate().getCreaturePoolContainer().getLocalPools();
		assertEquals(1, pools.size());
		assertEquals("Ki", pools.get(0).getName());
	}

	@Test
	void aCopiedPoolUsedUpLeavesItsOriginalCharges() throws Exception {
		CreatureInPlay creature = new CreatureInPlay(new CreatureTemplate());
		creature.getTemplate().getCreaturePoolContainer().getLocalPools().add(pool("Rage", 3, 3));
		SwingUtilities.invokeAndWait(() -> {
			Content_Scripts content = new Content_Scripts(null, creature, true);
			((MultiSortTable) find(content, MultiSortTable.class)).setSelectedModelRow(0);
			button(content, "Copy").doClick();
			content.commit(creature);
		});
		List<Pool> pools = creature.getTemplate().getCreaturePoolContainer().getLocalPools();
		assertEquals(2, pools.size());
		// Emptying the copy must leave the original Rage at 3, which fails if the two share charge
		// state.
		pools.get(1).setRemainingCharges(0);
		assertEquals(3, pools.get(0).getRemainingCharges());
	}

	/**
	 * Returns the first component of the type, depth-first, or null. A matching child is returned
	 * before its own subtree is searched.
	 */
	private static Component find(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			if (k instanceof Container && null != find((Container) k, type))
				return find((Container) k, type);
		}
		return null;
	}

	/**
	 * The name doubles as the template name; total charges are set before remaining ones.
	 */
	private static Pool pool(String name, int total, int remaining) {
		Pool pool = new Pool();
		pool.setName(name);
		pool.setTemplateName(name);
		pool.setUsageType(PoolUsageTypes.AT_WILL);
		pool.setTotalCharges(total);
		pool.setRemainingCharges(remaining);
		return pool;
	}

	/**
	 * Matches only an AbstractButton whose text equals text exactly; returns null when none does.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			if (k instanceof Container && null != button((Container) k, text))
				return button((Container) k, text);
		}
		return null;
	}
}
