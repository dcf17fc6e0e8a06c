/*
 * Lets the judge pick the library creature to merge into the creature in play. buildContent reads
 * the wizard's stored creature references, sorts them by name and shows them in a single-selection
 * list. If the library cannot be read, it shows an empty list with the error message beneath it.
 * processNext requires a selection, hands it to the wizard with pokeSourceCreature and moves on to
 * a new GuideMergePage.
 */
package com.calsatro.d20.dm.creature.merge;

import com.calsatro.d20.LAF;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.calsatro.d20.laf.wizard.WizardPage;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

/**
 * First page when no template was passed in: the judge picks the library creature to merge into
 * the creature in play.
 */
final class ChooseMergeSourcePage extends AbstractCreatureMergeWizardPage {
	private static final Logger lg = Logger.getLogger(ChooseMergeSourcePage.class);

	private final MergeCreatureWizard _wizard;
	private JList<StoredCreatureTemplateReference> _list;

	ChooseMergeSourcePage(MergeCreatureWizard wizard) {
		_wizard = wizard;
	}

	@Override
	public WizardPage processNext() throws UserVisibleException {
		// _list is assigned only in buildContent, so the content must be built before Next is
		// processed.
		StoredCreatureTemplateReference chosen = _list.getSelectedValue();
		if (null == chosen)
			throw new UserVisibleException("Please choose the Source Creature.");

		_wizard.pokeSourceCreature(chosen);
		// Each press of Next that has a selection builds a fresh GuideMergePage.
		return new GuideMergePage(_wizard);
	}

	@Override
	public boolean isFinisher() {
		return false;
	}

	private static class ReferenceRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The list holds only StoredCreatureTemplateReference values, so this cast matches
			// what buildContent puts in it.
			StoredCreatureTemplateReference ref = (StoredCreatureTemplateReference) value;
			String module = ref.getCreatureModuleName();
			// With name "Goblin" and module "Core" the cell reads "Goblin (Core)"; with a null or
			// empty module it reads just "Goblin".
			String text = null == module || module.isEmpty() ? ref.getCreatureName() : ref.getCreatureName() + " (" + module + ')';
			return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
		}
	}

	@Override
	protected JComponent buildContent() {
		List<StoredCreatureTemplateReference> creatures;
		String loadError = null;
		try {
			// The references are copied into an ArrayList, which the sort below can reorder.
			creatures = new ArrayList<>(_wizard._dm.accessStoredCreatures());
		} catch (UserVisibleException uve) {
			lg.error("Failed to read the creature library", uve);
			// The error is not rethrown, so the page still opens; the message is shown in the
			// south slot below.
			loadError = uve.getMessage();
			creatures = Collections.emptyList();
		}
		// The sort ignores case, so "orc" comes before "Troll"; String.valueOf turns a null name
		// into "null", so a missing name cannot throw here.
		creatures.sort((a, b) -> String.valueOf(a.getCreatureName()).compareToIgnoreCase(String.valueOf(b.getCreatureName())));

		_list = new JList<>(creatures.toArray(new StoredCreatureTemplateReference[0]));
		_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_list.setCellRenderer(new ReferenceRenderer());

		JComponent area = LAF.Area.clear(new BorderLayout(0, 4));
		area.add(LAF.Label.common("Choose the Library Creature to merge into " + _wizard._targetCreature.getName() + ':'), BorderLayout.NORTH);
		area.add(LAF.Area.sPane(_list), BorderLayout.CENTER);
		if (null != loadError)
			area.add(LAF.Label.common("Could not read the creature library: " + loadError), BorderLayout.SOUTH);
		return area;
	}
}
