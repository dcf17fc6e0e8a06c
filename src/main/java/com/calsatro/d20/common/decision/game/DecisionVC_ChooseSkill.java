/*
 * Builds a dialog that lets an in-play creature pick a skill to roll, then hands the pick to the
 * application's skill-roll listener. buildContent_Body merges the creature's ranked skills with
 * every installed skill template, groups them into tabs, and loads the creature's recent-skill
 * memory, which prepFavorites seeds from its highest ranks when it is empty. Selecting a row
 * stores the skill in _skillToPerform, and a double-click commits. commit pushes that skill to the
 * front of the memory and saves the memory by creature UIN in a static map, so it needs
 * buildContent_Body to have set _memory first.
 */
package com.calsatro.d20.common.decision.game;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actor.D20Actor_AbstractCreatureInPlay;
import com.calsatro.d20.common.decision.ActorToTargetView;
import com.calsatro.d20.common.decision.DecisionVC;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.common.lf.TabbedStackView;
import com.calsatro.lf.table.MultiSortTable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;
import com.lorbenix.jadvanced.panel.PanelFactory;
import com.calsatro.lf.table.AbstractTableModelBackedByList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class DecisionVC_ChooseSkill extends DecisionVC {

	private final AbstractApp _app;
	private final AbstractCreatureInPlay _creature;

	public DecisionVC_ChooseSkill(AbstractApp app, AbstractCreatureInPlay creature) {
		super("Choose Skill");

		_app = app;
		_creature = creature;
	}

	/**
	 * Cap on remembered recent skills, used both when seeding the memory and when recording a
	 * choice.
	 */
	private static final int MAX_FAVORITES = 10;
	private static final String OTHER = "Other";
	private static final String SAVES = "Saves";

	private Map<String, GenericSkill> _rankedSkills;
	private Map<String, GenericSkillTemplate> _allSkills;

	/**
	 * Static, so recent skills survive across dialogs for the same creature UIN for as long as the
	 * class is loaded.
	 */
	private static HashMap<Long, FavoriteSkillsMemory> _memoryMap = new HashMap<Long, FavoriteSkillsMemory>();
	private FavoriteSkillsMemory _memory;

	private void prepFavorites() {
		// Seeds only a memory that has no favorites, and only when the creature has ranked skills.
		if (_memory._favorites.isEmpty() && !_rankedSkills.isEmpty()) {
			ArrayList<GenericSkill> rankedSkills = new ArrayList<GenericSkill>(_rankedSkills.values());

			class ByRank implements Comparator<GenericSkill> {
				public int compare(GenericSkill o1, GenericSkill o2) {
					// Higher ranks sort first: ranks 5 versus 3 give 3 - 5 = -2, putting the
					// rank-5 skill ahead; equal ranks fall back to name order.
					int diffRanks = o2.getRanks() - o1.getRanks();
					if (0 != diffRanks)
						return diffRanks;
					return o1.getName().compareTo(o2.getName());
				}
			}
			Collections.sort(rankedSkills, new ByRank());

			int numSkills = rankedSkills.size();
			// Takes the first MAX_FAVORITES skills, or all of them when fewer are ranked.
			for (int i = 0; i < MAX_FAVORITES && i < numSkills; ++i)
				_memory._favorites.add(rankedSkills.get(i));
		}
	}

	@SuppressWarnings("serial")
	@Override
	protected JComponent buildContent_Body() {
		// resolveSkill looks up both maps by skill name, and updateGroups is called before any
		// skill's group is read below.
		_rankedSkills = SkillBinder.mapSkills(_creature.getTemplate().getSkills().getSkills());
		_allSkills = SkillBinder.mapSkillTemplates(_app.accessBinder_Skill().accessSkills());
		SkillBinder.updateGroups(_rankedSkills.values(), _allSkills);

		ArrayList<GenericSkill> allSkills = new ArrayList<GenericSkill>();
		for (GenericSkillTemplate template : _allSkills.values()) {
			// Prefers the creature's own ranked skill; otherwise resolveSkill spawns a fresh skill
			// from the template.
			GenericSkill skill = resolveSkill(template.getName());
			allSkills.add(skill);
		}

		HashMap<String, ArrayList<GenericSkill>> categories = new HashMap<String, ArrayList<GenericSkill>>();
		for (GenericSkill skill : allSkills) {
			String group = skill.getGroup();
			// Skills without a group fall into the Other tab.
			if (null == group)
				group = OTHER;

			ArrayList<GenericSkill> grouped = categories.get(group);
			if (null == grouped) {
				grouped = new ArrayList<GenericSkill>();
				categories.put(group, grouped);
			}

		    grouped.add(skill);
		}
		
		// A UIN with no saved memory gets a fresh one, which is stored only when commit runs.
		_memory = loadMemory(_creature.getUIN());
		prepFavorites();
		
		ArrayList<GenericSkill> favorites = new ArrayList<GenericSkill>();
		for(GenericSkill template:_memory._favorites) {
        	GenericSkill skill = resolveSkill(template.getName());
        	// Duplicates, as judged by the skill's equals, are dropped so each skill shows once in
        	// the Recent tab.
        	if(!favorites.contains(skill))
        		favorites.add(skill);
		}

		// Counted as if OTHER and SAVES both exist, as their slots after the sorted groups always do.
		int numCategories = categories.size() + (categories.containsKey(OTHER) ? 0 : 1) + (categories.containsKey(SAVES) ? 0 : 1);
		TabbedStackContent[] content = new TabbedStackContent[numCategories + 2];

		// Recent is not pre-sorted, so it keeps the memory's most-recent-first order.
		content[0] = new SkillTableContent("Recent", favorites, false);

		// OTHER and SAVES get their own tabs after the sorted groups
		ArrayList<GenericSkill> other = categories.remove(OTHER);
		// numCategories counted both, so the loop below fills slots 1 through the sorted groups.
		--numCategories;

		ArrayList<GenericSkill> saves = categories.remove(SAVES);
		--numCategories;

		ArrayList<String> groups = new ArrayList<String>(categories.keySet());
		Collections.sort(groups);

		// Example: groups Combat and Other with no Saves give numCategories 2 + 0 + 1 = 3 and five
		// slots; after both decrements it is 1, so content[1] is Combat, content[2] holds Saves or
		// Other, content[3] holds Other and content[4] holds All.
		for (int i = 0; i < numCategories; ++i) {
			String group = groups.get(i);
			content[i + 1] = new SkillTableContent(group, categories.get(group));
		}
		
		// When the preferred game system matches FiveE, the third-from-last tab shows saves; in
		// any other system it also shows the Other list.
		if(Rules.GameSystem.FiveE.toString().equalsIgnoreCase(_app.accessPreferences().accessGameSystem()))
			content[content.length - 3] = new SkillTableContent(SAVES, saves);
		else
			content[content.length-3] = new SkillTableContent(OTHER, other);
		
		content[content.length - 2] = new SkillTableContent(OTHER, other);
		// The All tab lists every installed skill.
		content[content.length - 1] = new SkillTableContent("All", allSkills);

		TabbedStackView stack = new TabbedStackView();
		for (int i = 0; i < content.length; ++i)
			stack.addToStack(content[i]);
		stack.buildContent();
		stack.setPreferredSize(new Dimension(220, 260));

		JComponent area = PanelFactory.newClearPanel(new BorderLayout(0, 4));
		area.add(new ActorToTargetView(_app, new D20Actor_AbstractCreatureInPlay(_creature)), BorderLayout.NORTH);
		area.add(stack, BorderLayout.CENTER);
		area.setBorder(D20LF.Brdr.padded(4));

		return area;
	}

	private GenericSkill resolveSkill(String skillName) {
		// Looks in the creature's ranked skills first, then in the installed templates; a name
		// found in neither is logged and yields null.
		GenericSkill skill = _rankedSkills.get(skillName);
		if (skill == null) {
			GenericSkillTemplate template = _allSkills.get(skillName);

			if (template == null) {
				LoggingManager.info(DecisionVC_ChooseSkill.class, "Skill " + skillName + " is not installed");
				return null;
			}

			skill = template.spawn();
		}
		return skill;
	}

	private class SkillTableContent
			extends TabbedStackContent {

		private final String _name;
		private final ArrayList<GenericSkill> _skills;
		private MultiSortTable _table;
		private final boolean _preSort;

		private SkillTableContent(String name, ArrayList<GenericSkill> skills) {
			this(name, skills, true);
		}

		private SkillTableContent(String name, ArrayList<GenericSkill> skills, boolean preSort) {
			_name = name;
			_preSort = preSort;
			// A null list, such as the result of removing an Other or Saves group that never
			// existed, becomes an empty table.
			_skills = null != skills ? skills : new ArrayList<GenericSkill>();
		}

        @Override
		public String getName() {
			return _name;
		}

		@Override
		protected JComponent buildContent() {
			// Sorts in place, so the list handed in by the caller is reordered by descending
			// current bonus.
			if (_preSort)
				Collections.sort(_skills, new SkillByModComparator());

			SkillPerformTableModel tableModel = new SkillPerformTableModel();
			tableModel.assignList(_skills);

			_table = D20LF.Tbl.common();
			_table.setModel(tableModel);
			// Keeps the modifier column narrow so that skill names take the rest of the width.
			_table.getColumnModel().getColumn(Col.MOD).setMaxWidth(30);
			_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_table.getSelectionModel().addListSelectionListener(new Gopher());
			_table.addMouseListener(new Clicker());

			return LAF.Area.sPane(_table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}

		private class SkillByModComparator
				implements Comparator<GenericSkill> {

            @Override
			public int compare(GenericSkill o1, GenericSkill o2) {
				// Arguments are reversed so the highest bonus comes first.
				return resolveModifier(o2).compareTo(resolveModifier(o1));
			}
		}

		private class Clicker
				extends EliteMouseAdapter {

			@Override
			protected void leftPressed(MouseEvent me) {
				if (me.getClickCount() == 2)
					doClick_Commit();
			}
		}

		private class Gopher
				extends DecisionVC.SelectionGopher {

			@Override
			protected boolean isSelectionValid() {
				GenericSkill selected = accessSelected();
				// Records the selected row's skill, or null when no row is selected, and returns
				// false whatever the selection.
				_skillToPerform = selected;
				return false;
			}

			protected GenericSkill accessSelected() {
				int selectedRow = _table.getSelectedModelRow();
				if (selectedRow > -1) {
					SkillPerformTableModel tableModel = (SkillPerformTableModel) _table.getModel();
					return (GenericSkill) tableModel.accessRow(selectedRow);
				}

				return null;
			}
		}
	}

	private static final String[] COLS = new String[]{"Mod", "Skill"};

	private static class Col {
		private static final int MOD = 0;
		private static final int SKILL = 1;
	}

	private class SkillPerformTableModel
			extends AbstractTableModelBackedByList {

        @Override
		public String[] declareColumns() {
			return COLS;
		}

        @Override
		public Object resolveValue(Object row, int column) {
			GenericSkill skill = (GenericSkill) row;
			if (column == Col.MOD)
				return resolveModifier(skill);
			else
				return skill.getName();
		}
	}

	private GenericSkill _skillToPerform;

    private Integer resolveModifier(GenericSkill skill) {
		// The skill's current bonus for this creature, shown in the Mod column and used for
		// sorting.
		return skill.getCurrentBonus(_creature);
	}

	@Override
	public void commit()
			throws UserVisibleException, UserCancelledException {
		// Stays null until a row is selected, so committing without a selection shows this message
		// to the user.
		if (null == _skillToPerform)
			throw new UserVisibleException("Choose a Skill to perform.");

		// The choice is recorded and the memory saved before the roll is handed on.
		_memory.recognizeSkill(_skillToPerform);
		saveMemory(_creature.getUIN(), _memory);

		_app.useAsSkillRollListener(_creature).recognizeSkillRoll(_skillToPerform);
	}

	@Override
	public void cleanup() {
	}

	private FavoriteSkillsMemory loadMemory(long UIN) {
		Long key = new Long(UIN);

		FavoriteSkillsMemory memory = _memoryMap.get(key);

		if(memory != null) {
			return memory;
		} else {
			return new FavoriteSkillsMemory();
		}

	}

	private static void saveMemory(long UIN, FavoriteSkillsMemory memory) {
		_memoryMap.put(new Long(UIN), memory);
	}

    private static class FavoriteSkillsMemory {
		private ArrayList<GenericSkill> _favorites = new ArrayList<GenericSkill>();

		/**
		 * Moves the skill to the front, removing any earlier copy; with ten favorites, adding an
		 * eleventh keeps the first ten and drops the oldest.
		 */
		private void recognizeSkill(GenericSkill skill) {
			if (null == skill)
				return;

			_favorites.remove(skill);
			_favorites.add(0, skill);
			if (_favorites.size() > MAX_FAVORITES)
				_favorites = new ArrayList<GenericSkill>(_favorites.subList(0, MAX_FAVORITES));
		}
	}
	
	@Override
	public boolean wantsToReplace(DecisionVC otherDecision) {
		// Replaces another skill choice only for a matching creature; any other decision kind is
		// left alone.
		if(otherDecision instanceof DecisionVC_ChooseSkill)
			return _creature.matches(((DecisionVC_ChooseSkill)otherDecision)._creature);
		
		return false;
	}

}
