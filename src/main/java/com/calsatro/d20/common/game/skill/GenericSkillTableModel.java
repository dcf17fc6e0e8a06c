/*
 * Presents a creature's skills as a Swing table, building rows from the full skill catalogue and
 * filtering them by whether each skill has an entry in a name-keyed map of the creature's own
 * copies. buildSkillMap fills that map with deep copies of the template's skills, or with blank
 * holders for every catalogue skill when there is no template. refresh then walks the catalogue in
 * order and rebuilds the visible row array. Ranked rows are the map's own objects, so cell edits
 * change the map entries, while unranked rows are fresh spawns outside the map and stay read-only.
 * The table shows no rows until refresh(boolean, boolean) has been called.
 */
package com.calsatro.d20.common.game.skill;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.common.ObjectLibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * This model supports the listing of creature skills and facilities the editing
 * of rank and misc properties.
 */
public class GenericSkillTableModel extends AbstractTableModel {
    /**
     * Static, so every constructor overwrites the headers shared by all instances; the fallback
     * list has six entries matching the Cols indices.
     */
    private static String[] HEADERS;

    private final GenericSkillTemplate[] _allSkills;

    /**
     * The template (and presumably creature) to whom this table is geared.
     */
    private final CreatureTemplate _template;
    private final AbstractCreatureInPlay _creature;
    /**
     * Rows currently shown, rebuilt by refresh; row indices passed to the accessors and deleteRows
     * index this array.
     */
    private GenericSkill[] _skills;

    /**
     * Keyed by skill name; a skill counts as ranked only while it is in this map, which decides
     * both whether the ranked filter shows it and whether it can be edited.
     */
    private Map<String, GenericSkill> _skillMap;

    /**
     * Constructs and initializes the full array of possible abilities by name.
     * This array assists in interpreting ability bytes to names very easily.
     */
    private String[] _abilities;

    private final boolean _editable;

    /**
     * Both filters start false, so after construction, or after reloadSkills alone, the table is
     * empty.
     */
    private boolean _showRanked;
    private boolean _showUnranked;

    //INNER CLASS

    public static class Cols {
        public static final int IMAGE = 0, TOTAL = 1, NAME = 2, ABIL = 3,
                RANK = 4, MISC = 5;
    }

    public GenericSkillTableModel(GenericSkillTemplate[] allSkills,
                                  AbstractCreatureInPlay creature, boolean editable) {
        super();

        _allSkills = allSkills;
        _creature = creature;
        _template = creature.getTemplate();
        _editable = editable;

        try {
            GenericSkillTableModel.HEADERS = (String[]) Rules.getInstance()
                    .getFieldValue("Rules.Skill.HEADERS");
        } catch (Exception e) {
            GenericSkillTableModel.HEADERS = new String[]{"", "Total",
                    "Skill Name", "Abil", "Rank", "Misc"};
        }

        buildSkillMap();

        _skills = new GenericSkill[0];
    }

    public void reloadSkills() {
        buildSkillMap();
        refresh();
    }

    private void buildSkillMap() {
        _skillMap = new HashMap<String, GenericSkill>();
        GenericSkill[] rankedSkills = new GenericSkill[_allSkills.length];

        // Without a template every catalogue skill gets a holder, so all of them land in the map
        // and count as ranked.
        if (_template != null)
            rankedSkills = _template.getSkills().getSkills();
        else
            for (int i = 0; i < _allSkills.length; ++i)

                //setup blank holder skills
                rankedSkills[i] = new GenericSkill(_allSkills[i].getName(),
                        _allSkills[i].getAbility(), _allSkills[i].getGroup());

        // If the template's skill list is null, the map stays empty and every catalogue skill is
        // treated as unranked.
        if (rankedSkills != null) {
            //all creature skills are copied, then bonuses are cleared
            //in case the cre has an old skill list copied from template
            for (GenericSkill s : rankedSkills)
                s.clearBonus();

            // Bonuses are cleared before copying, so the copies also start without them, and later
            // edits to the copies do not reach the array they were cloned from.
            rankedSkills = (GenericSkill[]) ObjectLibrary
                    .deepCloneUsingSerialization(rankedSkills);
            _skillMap = SkillBinder.mapSkills(rankedSkills);

        }
    }

    public void refresh(boolean showRanked, boolean showUnranked) {
        _showRanked = showRanked;
        _showUnranked = showUnranked;

        refresh();
    }

    private void refresh() {
        GenericSkillTemplate template;
        String skillName;

        ArrayList<GenericSkill> skillsShown = new ArrayList<GenericSkill>();

        for (int i = 0; i < _allSkills.length; ++i) {
            template = _allSkills[i];
            skillName = template.getName();
            // Skills in the map whose names are not in the catalogue never appear, and row order
            // follows the catalogue order.
            if (_skillMap.containsKey(skillName)) {
                if (_showRanked)
                    skillsShown.add(_skillMap.get(skillName));
            } else if (_showUnranked)
                skillsShown.add(_allSkills[i].spawn());
        }

        // Example: catalogue A, B, C with A and C in the map, ranked shown and unranked hidden,
        // gives two rows, A then C.
        _skills = skillsShown.toArray(new GenericSkill[skillsShown.size()]);
        fireTableDataChanged();
    }

    //ACCESSORS

    @Override
    public final int getColumnCount() {
        return GenericSkillTableModel.HEADERS.length;
    }

    @Override
    public final int getRowCount() {
        return _skills.length;
    }

    @Override
    public final String getColumnName(int columnIndex) {
        return GenericSkillTableModel.HEADERS[columnIndex];
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        GenericSkill skill = _skills[rowIndex];

        //Create ability array
        try {
            // The ability names are rebuilt on every cell read, with "None" appended after the
            // rule names; for example six names give seven entries, index 6 being "None". If the
            // rules lookup fails, only "None" remains.
            String[] abilities = (String[]) Rules.getInstance()
                    .getFieldValue("Rules.Ability.NAMES");

            _abilities = new String[abilities.length + 1];
            System.arraycopy(abilities, 0, _abilities, 0, abilities.length);

            _abilities[abilities.length] = "None";
        } catch (Exception e) {
            _abilities = new String[1];
            _abilities[0] = "None";
        }

        //identify ability
        String abil = "None";
        // Any value other than -127 is used directly as an index into the names.
        if (skill.getAbility() != -127)
            abil = _abilities[skill.getAbility()];

        switch (columnIndex) {
            case Cols.IMAGE:
                return D20LF.Icn.d20x24();
            case Cols.TOTAL:
                return D20LF.Frmt.plusMinus(skill.getCurrentBonus(_creature));
            case Cols.NAME:
                return skill.getName();
            case Cols.ABIL:
                return abil;
            case Cols.RANK:
                return new Short(skill.getTotalRank());
            case Cols.MISC:

                // Misc adds the template's all-skills modifier, or zero without a template, and
                // the sum is narrowed to short.
                return new Short((short) (skill
                        .getTotalMisc() + (_template != null ? _template.getSkills().getAllSkillsModifier() : 0)));
            default:
                throw new ArrayIndexOutOfBoundsException("column " + columnIndex
                        + " not recognized");
        }
    }

    @Override
    public final void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Rank and misc edits must arrive as Short and ability edits as String, or the cast
        // throws.
        if (columnIndex == Cols.RANK)
            _skills[rowIndex].setRanks(((Short) aValue).shortValue());
        else if (columnIndex == Cols.MISC)
            _skills[rowIndex].setMisc(((Short) aValue).shortValue());
        else if (columnIndex == Cols.ABIL) {
            // -127 marks a skill with no ability
            byte idx = -127;
            String value = (String) aValue;
            // Any case of "none", or a name that matches nothing, stores -127 rather than an
            // index; _abilities is filled only by getValueAt, so an ability edit needs an earlier
            // cell read.
            if (!value.equalsIgnoreCase("none")) {
                for (int i = 0; i < _abilities.length; ++i)
                    if (value.equalsIgnoreCase(_abilities[i])) {
                        idx = (byte) i;
                        break;
                    }
            }
            _skills[rowIndex].setAbility(idx);
        } else
            return;

        // Only the three editable columns reach here; any other column returns without firing an
        // update.
        fireTableRowsUpdated(rowIndex, rowIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Unranked rows are spawns absent from the map, so they are never editable, even when the
        // model is.
        if (_editable && _skillMap.containsKey(_skills[rowIndex].getName()))
            return columnIndex == Cols.RANK || columnIndex == Cols.MISC || columnIndex == Cols.ABIL;
        return false;
    }

    //API
    GenericSkill accessSkill(int row) {
        return _skills[row];
    }

    public GenericSkill[] accessRankedSkills() {
        // Returns the map's skill objects themselves, in the map's iteration order, including
        // skills hidden by the filters.
        return _skillMap.values().toArray(new GenericSkill[0]);
    }

    public int addSkills(GenericSkillTemplate[] skillsToAdd) {
        int skillsAlreadyPresent = 0;
        String skillName;

        for (int i = 0; i < skillsToAdd.length; ++i) {
            skillName = skillsToAdd[i].getName();
            // Example: adding A and B when A is already mapped stores a spawn of B only and
            // returns 1.
            if (!_skillMap.containsKey(skillName))
                _skillMap.put(skillName, skillsToAdd[i].spawn());
            else
                skillsAlreadyPresent++;
        }

        refresh();
        return skillsAlreadyPresent;
    }

    void deleteRows(int[] rows) {
        for (int i = 0; i < rows.length; ++i) {
            // Row indices refer to the current _skills, which stays unchanged until the refresh
            // after the loop; refreshing inside the loop would shift later indices. An unranked
            // row's name is not in the map, so removing it does nothing.
            String skillName = _skills[rows[i]].getName();
            _skillMap.remove(skillName);
        }
        refresh();
    }

    public int countRanks() {
        int ranks = 0;
        // Sums only the rows currently shown, so the result depends on the filters and includes
        // unranked spawns when those are shown.
        for (int i = _skills.length; i-- > 0; )
            ranks += _skills[i].getRanks();

        return ranks;
    }
}
