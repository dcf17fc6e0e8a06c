/*
 * Handles the skills section of a creature merge, shown as a two-column table of signed current
 * bonus and skill name. peekData captures the target creature, and the Mod column later computes
 * each skill's bonus for that creature. merge unites both skill sets by name, keeps the
 * higher-ranked version when names clash, and returns the skills sorted by name. Double-clicking a
 * row rolls the selected skill for the target creature.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.CreatureTemplate_Skills;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.lf.table.AbstractTableModelBackedByList;
import com.calsatro.lf.table.MultiSortTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

final class MergeableSkills extends MergeableTable<CreatureTemplate_Skills, GenericSkill> {
    private static final Logger lg = Logger.getLogger(MergeableSkills.class);
    /**
     * Captured in peekData and read by SkillTableModel when it computes the Mod column.
     */
    private AbstractCreatureInPlay _creature;
    private CreatureTemplate _template;
    private ArrayList<GenericSkill> _skillList;
    private SkillTableModel _skillTableModel;

    @Override
    public String peekTitle() {
        return "Skills";
    }

    @Override
    protected void recognizeTableDoubleClick() {
        // Looks up the selected row in the skill model and asks the app to roll that skill for the
        // target creature.
        int line = super.getSelected();
        GenericSkill skill = _skillTableModel.accessRow(line);
        Rules.getInstance().getAbstractApp().recognizeSkillRoll(peekTarget(), skill);
    }

    @Override
    protected void recognizeTableDoubleClick(MultiSortTable table) {
    }

    @Override
    protected ArrayList<GenericSkill> buildListForTable(CreatureTemplate_Skills data) {
        GenericSkill[] skills = data.getSkills();
        // The array is copied into a new list, so the table's list is separate from the template's
        // array.
        _skillList = new ArrayList<>(Arrays.asList(skills));
        return _skillList;
    }

    @Override
    protected AbstractTableModelBackedByList<GenericSkill> buildTableModel() {
        _skillTableModel = new SkillTableModel();
        return _skillTableModel;
    }

    @Override
    final CreatureTemplate_Skills peekData(CreatureTemplate template) {
        _creature = super.peekTarget();
        _template = template;
        return template.getSkills();
    }

    @Override
    void pokeData(CreatureTemplate template, CreatureTemplate_Skills data) {
        template.setSkills(data);
    }

    @Override
    MergeOp[] supportedOps() {
        return CAN_MERGE;
    }

    @Override
    CreatureTemplate_Skills merge(CreatureTemplate_Skills incoming, CreatureTemplate_Skills existing) {
        // Keyed by name, so duplicate names within one side collapse to the last one put.
        Map<String, GenericSkill> skills = new HashMap<>();

        //Add existing
        for (GenericSkill skill : existing.getSkills()) {
            skills.put(skill.getName(), skill);
        }

        //Soft merge incoming
        for (GenericSkill incomingSkill : incoming.getSkills()) {
            String skillName = incomingSkill.getName();
            GenericSkill existingSkill = skills.get(skillName);
            // Incoming wins on a new name or on strictly more ranks; on a tie the existing skill
            // stays. Example: with existing Climb at 2 ranks and incoming Climb at 4 and Swim at
            // 1, the result takes Climb from incoming and adds Swim.
            if (null == existingSkill || incomingSkill.getRanks() > existingSkill.getRanks()) {
                skills.put(skillName, incomingSkill);
            }
        }
        ArrayList<String> keys = new ArrayList<>(skills.keySet());
        // Names are sorted by String's natural order, which is case-sensitive, so uppercase names
        // come before lowercase ones.
        Collections.sort(keys);
        lg.debug("Sorted keys: " + ObjectLibrary.formatList(keys, ", "));
        int numMergedSkills = keys.size();
        ArrayList<GenericSkill> sortedSkills = new ArrayList<>(numMergedSkills);
        for (String key : keys) {
            sortedSkills.add(skills.get(key));
        }

        // Only the skills array is set on the new container here; nothing else from either input
        // container is copied across.
        CreatureTemplate_Skills merged = new CreatureTemplate_Skills();
        GenericSkill[] skillsArray = new GenericSkill[numMergedSkills];
        merged.setSkills(sortedSkills.toArray(skillsArray));

        return merged;
    }

    @Override
    protected void initializeTable(MultiSortTable table) {
        // Narrows the Mod column to 32 pixels; Col.MOD must match the column order declared by the
        // model.
        TableColumn column = table.getColumnModel().getColumn(Col.MOD);
        column.setMaxWidth(32);
    }

    private class SkillTableModel extends MergeableTableModel<GenericSkill> implements Col {

        @Override
        public Object resolveValue(GenericSkill row, int column) {
            switch (column) {
                case MOD:
                    return D20LF.Frmt.plusMinus(row.getCurrentBonus(_creature));
                case NAME:
                    return row.getName();
                default:
                    // Any column other than the two declared shows "?".
                    return "?";
            }
        }

        @Override
        public String[] declareColumns() {
            // This order must match Col: index 0 is Mod and index 1 is Skill Name.
            return new String[]{"Mod", "Skill Name"};
        }

    }

    private interface Col {
        int MOD = 0;
        int NAME = 1;
    }
}
