/*
 * Lists a creature template's status names as rows, each with its icon from the app's status
 * binder scaled to 20×20, and merges two status lists.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.D20ImageEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

final class MergeableStatus extends MergeableBox<ArrayList<String>, String>
		{

	@Override
	protected List<String> buildRows(ArrayList<String> data) {
		return data;
	}

	@Override
	protected JComponent buildRow(String rowData) {
		final JLabel label = buildValueRow(rowData, rowData);
		ImageIcon icon = peekApp().accessBinder_Status().accessIcon(rowData);
		// Icons are rescaled so every row gets the same 20×20 size, whatever the binder's image
		// size.
		icon = new ImageIcon( D20ImageEffects.rescale(icon.getImage(), 20, 20, label) );
		label.setIcon( icon );

		return label;
	}

	@Override
	ArrayList<String> peekData(CreatureTemplate template) {
		return template.getStatus();
	}

	@Override
	void pokeData(CreatureTemplate template, ArrayList<String> data) {
		template.setStatus(data);
	}

	@Override
	MergeOp[] supportedOps() {
		return CAN_MERGE;
	}

	@Override
	ArrayList<String> merge(ArrayList<String> incoming,
			ArrayList<String> existing) {
		// A set union drops duplicates within and across both lists. Sorting then gives a fixed
		// order, since a HashSet has none. For example, existing [b, a] with incoming [a, c, a]
		// gives [a, b, c].
		Set<String> merged = new HashSet<String>(existing);
		merged.addAll(incoming);

		ArrayList<String> sorted = new ArrayList<String>(merged);
		Collections.sort(sorted);

		return sorted;
	}

	@Override
	public String peekTitle() {
		return "Status";
	}

		}
