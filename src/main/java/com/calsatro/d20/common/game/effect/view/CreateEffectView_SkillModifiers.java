/*
 * Builds and commits the skill part of an effect's modifiers. It keeps one view row for an "All
 * Skills" entry, followed by one row per skill template fetched from the app at construction.
 * declareVCs and conformTo fill the rows from an EffectModifiers and use a blank named modifier
 * where none is stored; commitAdditional rebuilds the skill modifiers from the rows. Row 0 holds
 * the all-skills entry and row i+1 holds _skills[i], so names, view controllers and commits share
 * one index scheme.
 */
package com.calsatro.d20.common.game.effect.view;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.effect.EffectModifiers;
import com.calsatro.d20.common.game.effect.EffectModifiersSkills;
import com.calsatro.d20.common.game.effect.EffectScoreModifier;
import com.calsatro.d20.common.game.skill.GenericSkillTemplate;
import com.lorbenix.common.logging.LoggingManager;

public class CreateEffectView_SkillModifiers extends CreateEffectView_AbstractModifiers {
    /**
     * The skill list is fixed at construction, and its order and length decide every row index in
     * this view.
     */
    private final GenericSkillTemplate[] _skills;

    public CreateEffectView_SkillModifiers(AbstractApp<?> app){
        _skills=app.accessBinder_Skill().accessSkills();
    }

    public String formatName(){
        return "Skill";
    }

    protected EffectScoreModifierVC[] declareVCs(EffectModifiers em){
        EffectModifiersSkills ems=em.getSkillModifiers();
        EffectScoreModifierVC[] vcs=new EffectScoreModifierVC[_skills.length+1];
        // The "All Skills" entry is looked up under its name. When none exists, an empty modifier
        // named "All Skills" is shown instead.
        EffectScoreModifier mod = ems.peekModifier(EffectModifiersSkills.ALL_SKILLS);
        if (null == mod) {
            mod = new EffectScoreModifier("All Skills");
        }
        vcs[0] = new EffectScoreModifierVC(mod);
        // The loop walks backwards, but each skill still lands at zz+1, so the row order matches
        // declareNames.
        for(int zz=_skills.length;zz-->0;){
            mod=ems.peekModifier(_skills[zz].getName());

            if( null==mod )
                mod=new EffectScoreModifier(_skills[zz].getName());
            vcs[zz+1]=new EffectScoreModifierVC(mod);
        }
        return vcs;
    }

    protected String[] declareNames() {
        final String[] names = new String[_skills.length + 1];
        names[0] = "All Skills";
        for(int i = 0; i < _skills.length;i++ ) {
            names[i + 1] = _skills[i].getName();
        }
        return names;
    }

    @Override
    protected void commitAdditional(EffectModifiers em) {
        LoggingManager.info(CreateEffectView_SkillModifiers.class, "Comitting...");
        EffectModifiersSkills models = em.getSkillModifiers();
        // Clearing first means a row set back to zero drops its entry instead of leaving an older
        // stored value in place.
        models.clear();
        EffectScoreModifier vc = _vcs[0].getModifier();
        int value = vc.getModifier();
        // Zero-valued rows are not stored, so the committed model only holds modifiers that change
        // something.
        if (0 != value) {
            String name = "All Skills";
            // The modifier is renamed to its row's name before storing, so its name matches the
            // key it is stored under.
            vc.setName(name);

            models.pokeModifier(name, vc);
            LoggingManager.info(CreateEffectView_SkillModifiers.class,
                    "Committing modifer: " + vc + " for skill: " + name);
        }

        for(int zz=0;zz<_skills.length;zz++){
            vc=_vcs[zz+1].getModifier();
            value=vc.getModifier();
            if(0==value) continue;
            String name=_skills[zz].getName();
            vc.setName(name);

            models.pokeModifier(name,vc);
            LoggingManager.info(CreateEffectView_SkillModifiers.class,"Committing modifer: "+vc+" for skill: "+name);
        }
    }

    public void conformTo(EffectModifiers em) {
        EffectModifiersSkills ems = em.getSkillModifiers();

        EffectScoreModifier modifier = ems.peekModifier(EffectModifiersSkills.ALL_SKILLS);
        if (null == modifier) {
            modifier = new EffectScoreModifier("All Skills");
        }
        // Rows with no stored modifier are reset with a blank one, so values shown for an earlier
        // effect do not linger.
        _vcs[0].conformTo(modifier);

        for( int zz = 0; zz < _skills.length;zz++ ) {
            GenericSkillTemplate st = _skills[zz];
            modifier = ems.peekModifier(st.getName());

            if( null == modifier )
                modifier = new EffectScoreModifier(st.getName());

            _vcs[zz+1].conformTo(modifier);
        }
    }
}
