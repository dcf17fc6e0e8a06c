/*
 * Builds one row per custom trait pool named in the rules, each showing a label, an editable
 * remaining-charges field and a read-only total. The four arrays are parallel and indexed by pool
 * position. refresh reads each pool from the shown creature, and commit writes the typed values
 * back into the given template's pools.
 */
package com.calsatro.d20.common.creature.view;

import com.ralvavia.temp_extraction.plugin.feature.model.pool.Pool;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.lf.D20TextFieldWithTumbler;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The remaining uses of the game system's custom trait pools (for example ki or rage), one row
 * per pool named in the rules, each shown as remaining over total.
 */
public class Content_CustomTraits extends AbstractCreatureContent {
	private final String[] _pools;
	private final String[] _abbreviations;
	private final D20TextFieldWithTumbler[] _tumblers;
	private final JLabel[] _totals;

	public Content_CustomTraits(AbstractCreatureInPlay creature, boolean editable) {
		super(creature.getTemplate(), editable);

		String[] pools = new String[0];
		String[] abbreviations = new String[0];
		// If either rules lookup throws, any value not yet read stays an empty array. With no pool
		// names, no rows are built and refresh and commit do nothing.
		try {
			pools = (String[]) Rules.getInstance().getFieldValue("Rules.CustomTraits.POOLS");
			abbreviations = (String[]) Rules.getInstance().getFieldValue("Rules.CustomTraits.ABRV");
		} catch (Exception e) {
		}
		_pools = pools;
		_abbreviations = abbreviations;

		// Sized from _pools, so index i in _tumblers and _totals always refers to _pools[i].
		_tumblers = new D20TextFieldWithTumbler[_pools.length];
		_totals = new JLabel[_pools.length];

		JComponent area = PanelFactory.newClearPanel(new GridLayout(0, 1, 0, 2));
		for (int i = 0; i < _pools.length; i++) {
			_tumblers[i] = new D20TextFieldWithTumbler(D20TextFieldWithTumbler.buildTextField(), 1);
			_tumblers[i].setEnabled(editable);
			_totals[i] = D20LF.L.labelCommon("", SwingConstants.LEFT, 14);

			// Abbreviations are matched to pools by position, and a shorter list falls back to the
			// pool name. With three pools and two abbreviations, the third row is labelled with
			// its pool name.
			String label = i < _abbreviations.length ? _abbreviations[i] : _pools[i];
			JComponent row = PanelFactory.newClearPanel(new BorderLayout(2, 0));
			row.add(D20LF.L.labelCommon(label, SwingConstants.RIGHT, 14), BorderLayout.WEST);
			row.add(_tumblers[i], BorderLayout.CENTER);
			row.add(_totals[i], BorderLayout.EAST);
			area.add(row);
		}

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);
		// Runs last, after every tumbler and total label exists, so the first display already
		// shows the creature's values.
		refresh();
	}

	/**
	 * The first pool of the named trait, or null when the creature lacks it.
	 */
	private static Pool accessPool(CreatureTemplate template, String traitName) {
		// Pools are found by trait name, and only the trait's first pool is used.
		GenericTrait trait = template.getTraitByName(traitName);
		if (null == trait || null == trait.getPools() || trait.getPools().isEmpty())
			return null;
		return trait.getPools().get(0);
	}

	@Override
	public void refresh() {
		for (int i = 0; i < _pools.length; i++) {
			Pool pool = accessPool(accessCreature(), _pools[i]);
			// A creature without the trait shows an empty field and " / -" instead of numbers.
			_tumblers[i].setText(null != pool ? String.valueOf(pool.getRemainingCharges()) : "");
			_totals[i].setText(null != pool ? " / " + pool.getTotalCharges() : " / -");
		}
	}

	@Override
	public void commit(CreatureTemplate template) {
		for (int i = 0; i < _pools.length; i++) {
			Pool pool = accessPool(template, _pools[i]);
			// Pools the template lacks are skipped, so their typed text is discarded.
			if (null != pool)
				pool.setRemainingCharges(_tumblers[i].resolveValue(pool.getRemainingCharges()));
		}
	}
}
