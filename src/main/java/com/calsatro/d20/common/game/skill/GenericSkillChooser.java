/*
 * Lets the user pick skills from a table of name and ability. The constructor sorts a copy of the
 * given templates, and SkillsModel reads rows straight from that sorted array. On OK, the selected
 * model rows are mapped back into the array to form the result that getSelectedSkills returns.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.lf.D20OKCancelReadyPanel;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.VerificationException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Dialog listing skills by name and ability; one or more may be chosen.
 */
public class GenericSkillChooser extends D20OKCancelReadyPanel
{
	private static final String[] HEADERS = { "Skill", "Ability" };

	private final GenericSkillTemplate[] _skills;
	private final MultiSortTable _table;
	private GenericSkillTemplate[] _skillsChosen;

	public GenericSkillChooser(GenericSkillTemplate[] skills)
	{
		// The clone keeps the sort from reordering the caller's array. A null argument gives an
		// empty table.
		_skills = null != skills ? skills.clone() : new GenericSkillTemplate[0];
		// Uses the templates' natural ordering. From here on, model row i is _skills[i].
		Arrays.sort(_skills);
		_skillsChosen = new GenericSkillTemplate[0];

		_table = D20LF.Tbl.common();
		_table.setModel(new SkillsModel());

		setLayout(new BorderLayout());
		setBorder(D20LF.Brdr.padded(4));
		add(D20LF.Spcl.sPane(_table), BorderLayout.CENTER);
		setPreferredSize(new Dimension(300, 400));
	}

	@Override
	protected void recognizePressedOK() throws Exception
	{
		// These are model rows, so re-sorting the view still selects the right skills.
		int[] selected = _table.getSelectedModelRows();
		// An empty selection raises the error and keeps the previous result.
		if (selected.length == 0)
			throw new VerificationException("Select a skill first");

		GenericSkillTemplate[] chosen = new GenericSkillTemplate[selected.length];
		for (int i = 0; i < selected.length; i++)
			chosen[i] = _skills[selected[i]];
		_skillsChosen = chosen;
	}

	@Override
	public String getTitle()
	{
		return "Select Skills";
	}

	/**
	 * Empty until OK succeeds.
	 */
	public GenericSkillTemplate[] getSelectedSkills()
	{
		return _skillsChosen;
	}

	private class SkillsModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return _skills.length;
		}

		@Override
		public int getColumnCount()
		{
			return HEADERS.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return HEADERS[column];
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			GenericSkillTemplate skill = _skills[row];
			if (column == 0)
				return skill.getName();
			return formatAbility(skill.getAbility());
		}
	}

	/**
	 * Short ability name from the rules, or an empty text for an unknown ability.
	 */
	private static String formatAbility(byte ability)
	{
		try {
			// The rule names are fetched again for every cell. A failed lookup or an out-of-range
			// ability, such as -127, shows an empty text.
			String[] names = (String[]) Rules.getInstance().getFieldValue("Rules.Ability.NAMES");
			if (ability >= 0 && ability < names.length)
				return names[ability];
		} catch (Exception e) {
		}
		return "";
	}
}
