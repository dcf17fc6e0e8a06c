/*
 * Maps a creature template's skill penalty onto a labeled merge row, and treats the row as
 * irrelevant when its shown text says there is no penalty.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.SkillPenalty;

/**
 * The label text comes from the inherited formatData, which uses the penalty's toString.
 */
final class MergeableSkillPenalty
        extends MergeableLabeledValue<SkillPenalty> {
    @Override
    protected String peekLabelText() {
        return "Penalty";
    }

    @Override
    SkillPenalty peekData(CreatureTemplate template) {
        return template.getSkillPenalty();
    }

    @Override
    void pokeData(CreatureTemplate template, SkillPenalty data) {
        template.setSkillPenalty(data);
    }

    @Override
    public boolean isRevelant() {
        // Relevance is read back from the label, so it depends on the label already being filled,
        // and the text must match exactly, including case.
        return !this.peekLabel().getText().equals("No Skill penalty");
    }
}
