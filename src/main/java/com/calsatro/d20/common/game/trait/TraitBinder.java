/*
 * Holds traits in a map keyed by trait name, so a later trait with the same name replaces the
 * earlier one. Both `putAll` and `addTrait` call `syncPools` on each incoming trait before storing
 * it. `getTrait` and `getLevel` find a trait by a linear `equals` scan over the stored values
 * rather than by key.
 */
package com.calsatro.d20.common.game.trait;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TraitBinder
{
    private static final String DELIMITER = "|";
    private static final Logger lg = Logger.getLogger(TraitBinder.class);
    /**
     * Each binder holds its own map, created empty by the constructor.
     */
    private Map<String, GenericTrait> _mapTraits;

    public TraitBinder() {
        _mapTraits = new HashMap<>();
    }

    /**
     * Every value is synced before any is merged; a null map throws `NullPointerException` before
     * this binder changes.
     */
    public void putAll(Map<String, GenericTrait> traits) {
        traits.values().forEach(FeatureTrigger::syncPools);
        this._mapTraits.putAll(traits);
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<GenericTrait> getValues() {
        return this._mapTraits.values();
    }

    public static class Keys
    {
        public static final String CLASS_NAME = "CreatureClass";
        private static final String FEATURES = "Features";

    }

    /**
     * The `level` argument is not used; the trait's own name is the key.
     */
    public void addTrait(GenericTrait trait, Byte level) {
        trait.syncPools();

        this._mapTraits.put(trait.getName(), trait);
    }

    /**
     * Returns the binder's map itself, so changes made through it affect this binder.
     */
    public Map<String, GenericTrait> getTraits() {
        return(this._mapTraits);
    }

    /**
     * A snapshot: later binder changes do not affect it, and its order follows `HashMap`
     * iteration, not insertion.
     */
    public ArrayList<GenericTrait> getTraitsArrayList() {
        return(new ArrayList<GenericTrait>(this._mapTraits.values()));
    }

    public GenericTrait[] getTraitsArray() {
        return(getTraitsArrayList().toArray(new GenericTrait[0]));
    }

    /**
     * Returns the stored instance that equals the argument, which may be a different object, or
     * null when none matches.
     */
    public GenericTrait getTrait(GenericTrait trait) {
        for(GenericTrait t : this._mapTraits.values())
        {
            if(t.equals(trait))
            {
                return(t);
            }
        }
        return(null);
    }

    /**
     * Returns 0 when no trait matches, which looks the same as a stored trait whose level is 0.
     */
    public int getLevel(GenericTrait trait) {
        for(GenericTrait t : this._mapTraits.values())
        {
            if(t.equals(trait))
            {
                return(t.getLevel());
            }
        }
        return(0);
    }
}
