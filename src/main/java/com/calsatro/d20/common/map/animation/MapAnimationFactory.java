/*
 * Static helpers that build map animations for attacks, skill uses and hit-point changes. Each
 * helper passes its animation to the DM's playMapAnimation with a play time in milliseconds. The
 * private constructor keeps the class from being instantiated.
 */
package com.calsatro.d20.common.map.animation;

import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.EffectImpactHPDeltaDue;

import java.util.HashMap;
import java.util.Map;

public class MapAnimationFactory {
    private MapAnimationFactory(){}

    public static void playAttack(DM dm, DeclaredCreatureAttack attack, boolean isHit){
        dm.playMapAnimation(new MapAnimation_Attack(attack, isHit), 5000, true);
    }

    /**
     * The creature's skill use, toward its target if it has one; plays for 5000 ms like an attack.
     */
    public static void playAction(DM dm, DeclaredCreatureSkill skill, boolean isSuccess){
        dm.playMapAnimation(new MapAnimation_Action(skill.getActor(), skill.getTarget(), isSuccess), 5000, true);
    }

    public static void playHPDeltas(DM dm, Map mapHPDeltaDue){
        // The same 8000 ms goes to the animation and to the DM, so both agree on its length.
        int duration = 8000;
        dm.playMapAnimation(new MapAnimation_HPDeltaDue(mapHPDeltaDue, duration), duration, true);
    }

    public static void playHPDelta(DM dm, long ctrUIN, int delta){
        // A one-entry map keyed by the creature's UIN as a Long, the form playHPDeltas takes.
        Map due = new HashMap();
        due.put(new Long(ctrUIN), new EffectImpactHPDeltaDue(delta));

        playHPDeltas(dm, due);
    }
}
