/*
 * Holds one shared instance of every creature attack quality class in a fixed order.
 */
package com.calsatro.d20.common.rest.mapping.mappers.util;

import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Acid;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Admantine;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Arcane;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Bash;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Chaotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Cold_Iron;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Critical;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Electricity;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Epic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Evil;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Fire;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Force;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Good;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Lawful;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Magic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Mithral;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Necrotic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Nonlethal;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Pierce;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Poison;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Psychic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Radiant;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Silver;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Slash;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Sonic;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality_Thunder;

/**
 * The class is only a static array, with no methods and no other state.
 */
public class CreatureAttackQualityList {
    /**
     * The 27 instances are created once, when the class is first initialized, and every reader
     * gets the same objects, so any state kept in one is seen by all. An element's position is
     * fixed by this listing: Slash is at 0, Bash at 1 and Force at 20. The six entries after the
     * blank line, Arcane through Thunder, fill indexes 21 to 26. Adding a new quality anywhere but
     * the end shifts the index of each quality after it.
     */
    public static final CreatureAttackQuality[] QUALITIES = new CreatureAttackQuality[]{
            new CreatureAttackQuality_Slash(),
            new CreatureAttackQuality_Bash(),
            new CreatureAttackQuality_Pierce(),
            new CreatureAttackQuality_Magic(),
            new CreatureAttackQuality_Fire(),
            new CreatureAttackQuality_Electricity(),
            new CreatureAttackQuality_Cold(),
            new CreatureAttackQuality_Acid(),
            new CreatureAttackQuality_Sonic(),
            new CreatureAttackQuality_Critical(),
            new CreatureAttackQuality_Nonlethal(),
            new CreatureAttackQuality_Good(),
            new CreatureAttackQuality_Evil(),
            new CreatureAttackQuality_Lawful(),
            new CreatureAttackQuality_Chaotic(),
            new CreatureAttackQuality_Epic(),
            new CreatureAttackQuality_Silver(),
            new CreatureAttackQuality_Cold_Iron(),
            new CreatureAttackQuality_Admantine(),
            new CreatureAttackQuality_Mithral(),
            new CreatureAttackQuality_Force(),

            new CreatureAttackQuality_Arcane(),
            new CreatureAttackQuality_Necrotic(),
            new CreatureAttackQuality_Poison(),
            new CreatureAttackQuality_Psychic(),
            new CreatureAttackQuality_Radiant(),
            new CreatureAttackQuality_Thunder()
    };
}
