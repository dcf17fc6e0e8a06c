/*
 * Keeps a creature template's classes in an insertion-ordered map keyed by class name, with null
 * standing for "no classes" so callers see an empty list rather than an empty map. After
 * deserialization, restoreTransientReferences must run to bind each class to a
 * CreatureClassTemplate. It looks first in the app's class binder, then in the template library,
 * and otherwise registers a placeholder template. BAB, hit die and level are not computed here but
 * delegated by method name to Rules, with fixed fallbacks if that call fails.
 */
package com.calsatro.d20.common.creature;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.common.game.creatureclass.GenericCreatureClass;
import com.lorbenix.common.logging.LoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembly for handling HP and BAB of a creature template.
 */
public class CreatureTemplate_Classes implements Serializable {
    private static final long serialVersionUID = -8176243768465917016L;
    public static final String
            SORCEROR = "Sorceror",       //Legacy Spelling
            SORCERER = "Sorcerer";

    /**
     * Kept null whenever there are no classes. Keys come from getName, so re-putting an existing
     * name replaces the value but keeps its original position in iteration order.
     */
    private LinkedHashMap<String, GenericCreatureClass> _mapClasses;

    /**
     *
     * @return The list of GenericCreatureClass's this template possesses (or
     *         empty if none). Will never return null.
     */
    public ArrayList<GenericCreatureClass> accessClasses() {
        if (_mapClasses != null) {
            // Returns a new list each call, so adding to or removing from it never changes the
            // stored map.
            return new ArrayList<GenericCreatureClass>(_mapClasses.values());
        }

        return new ArrayList<GenericCreatureClass>();
    }

    /**
     *
     * @param classes
     *            The classes this template will possess, or empty if none.
     */
    public void assignClasses(List<GenericCreatureClass> classes) {
        // An empty argument resets the field to null, keeping the null-for-empty rule; a null
        // argument throws NullPointerException here.
        if (classes.isEmpty()) {
            _mapClasses = null;
            return;
        }

        if (_mapClasses == null) {
            _mapClasses = new LinkedHashMap<String, GenericCreatureClass>();
        } else {
            // The existing map is cleared and reused. If two classes share a name, only the later
            // one survives, at the earlier one's position.
            _mapClasses.clear();
        }

        for (GenericCreatureClass creatureClass : classes) {
            _mapClasses.put(creatureClass.getName(), creatureClass);
        }

        if (_mapClasses.isEmpty()) {
            _mapClasses = null;
        }
    }

    /**
     * Obtains a creature class.
     *
     * @return null if the class is not defined for this template.
     */
    public GenericCreatureClass accessClass(String name) {
        if (null == _mapClasses || _mapClasses.isEmpty())
            return null;

        GenericCreatureClass creatureClass = _mapClasses.get(name);
        if (creatureClass != null)
            return creatureClass;

        return null;
    }

    /**
     * Does the creature have the given class?
     *
     * @param className
     * @return
     */
    public boolean hasClass(String className) {
        if (_mapClasses == null) {
            return false;
        }

        return _mapClasses.containsKey(className);
    }

    public void restoreTransientReferences(AbstractApp app) {
        accessClasses().toArray();

        // Iterating the live values view lets i.remove() delete entries from the map itself. When
        // there is no map, a throwaway empty list is iterated, so the loop body never runs.
        Iterator<GenericCreatureClass> i = (_mapClasses != null ? _mapClasses.values() : accessClasses()).iterator();
        while (i.hasNext()) {
            Object obj = i.next();

            if (obj instanceof GenericCreatureClass) {
                GenericCreatureClass creatureClass = (GenericCreatureClass) obj;
                try {
                    String creatureClassName;
                    // A non-empty variant takes precedence over the name for the lookup. For
                    // example, a class named X with variant Y is bound to the template found under
                    // Y.
                    if( ! creatureClass.getVariant().isEmpty() )
                    {
                        creatureClassName = creatureClass.getVariant();
                    }
                    else
                    {
                        creatureClassName = creatureClass.getName();
                    }
                    CreatureClassTemplate template = app.accessBinder_CreatureClass().accessClass(creatureClassName);

                    //	Fall back to the template library
                    if( template == null &&  app.accessCreatureClassTemplateLibrary( ) != null )
                    	template = app.accessCreatureClassTemplateLibrary( ).getCreatureClassTemplate(creatureClassName);

                    // When neither the binder nor the library knows the name, a placeholder
                    // template (hit die 1, no saves, "d8") is built and registered in the binder,
                    // so later lookups of the same name find it.
                    if (template == null) {
                        String name = creatureClassName;
                        float hitDie = (float) 1;
                        byte[] saves = {};
                        String initiative = "d8";
                        String variantOfClass = "";
                        String[] categories = {};
                        template = new CreatureClassTemplate(name, hitDie, saves, initiative, variantOfClass, categories);
                        app.accessBinder_CreatureClass().addCreatureClassTemplate(template);
                    }

                    creatureClass.restoreTransientReferences(template);
                } catch (CreatureClassNotInstalledException ccnie) {
                    String name = creatureClass.getName();
                    float hitDie = (float) 1;
                    byte[] saves = {};
                    String initiative = "d8";
                    String variantOfClass = "";
                    String[] categories = {};
                    CreatureClassTemplate template = new CreatureClassTemplate(name, hitDie, saves, initiative, variantOfClass, categories);
                    app.accessBinder_CreatureClass().addCreatureClassTemplate(template);
                    creatureClass.restoreTransientReferences(template);
                } catch (Exception e) {
                    // Any other failure retries with the binder entry under the plain name. If
                    // that also throws, the class is logged and removed from the map through the
                    // iterator.
                    try {
                        creatureClass.restoreTransientReferences(app.accessBinder_CreatureClass().accessClass(creatureClass.getName()));
                    } catch (Exception e1) {
                        LoggingManager.severe(CreatureTemplate_Classes.class, "Removing invalid class:" + creatureClass, e);
                        i.remove();
                    }
                }
            }
        }

        // Restores the null-for-empty rule if every class was removed above.
        if (_mapClasses != null && _mapClasses.isEmpty()) {
            _mapClasses = null;
        }
    }

    private static Set<String> _missingTemplate = new HashSet<String>();

    /**
     * Returns the composite modifier for BAB for this template.
     *
     * @return
     */
    public int resolveBAB(AbstractApp app, CreatureTemplate creature) {
        // The app argument is not used; both overloads give the same result.
        return resolveBAB(creature);
    }

    public int resolveBAB(CreatureTemplate creature) {
        int BAB = 0;

        try {
            // Rules resolves the method by name and receives the whole creature. Any failure,
            // including a non-Integer or null result, prints the trace and leaves BAB at 0.
            BAB = (Integer) Rules.getInstance( ).invokeMethod("Rules.CreatureClass.resolveBAB",creature);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return BAB;
    }

    public String resolveHitDie(AbstractApp app, CreatureTemplate creature) {
        String hitDie = "d8";

        try {
            // If the Rules call fails or returns a non-String, the result stays "d8".
            hitDie = (String)Rules.getInstance( ).invokeMethod("Rules.CreatureClass.resolveHitDie",creature);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hitDie;
    }

    /**
     * Returns the composite level for the template.
     *
     * @return
     */
    public int resolveLevel() {
        int level = 0;

        try {
            // The raw map is passed as-is and may be null when the template has no classes.
            level = (Integer)Rules.getInstance( ).invokeMethod("Rules.CreatureClass.resolveLevel",this._mapClasses);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return level;
    }

    /**
     * Two instances are equal when both have no classes, or when they have the same name keys
     * mapped to equal classes; insertion order is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CreatureTemplate_Classes) {
            CreatureTemplate_Classes other = (CreatureTemplate_Classes) o;

            if (null == this._mapClasses) {
                return (null == other._mapClasses);
            }

            if (null == other._mapClasses) {
                return false;
            }

            if (this._mapClasses.size() != other._mapClasses.size()) {
                return false;
            }

            for (Map.Entry<String, GenericCreatureClass> entry : this._mapClasses.entrySet()) {
                GenericCreatureClass otherClass = other._mapClasses.get(entry.getKey());
                if (null == otherClass) {
                    return false;
                }

                if (!entry.getValue().equals(otherClass)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Deprecated
    public void setClasses(LinkedHashMap<String, GenericCreatureClass> classes) {
        // An entry under the misspelled key is renamed and re-keyed under the correct spelling.
        // This moves it to the end of iteration order and overwrites any entry already stored
        // under that spelling.
        GenericCreatureClass legacySorcerer = classes.remove(SORCEROR);
        if (null != legacySorcerer) {
            legacySorcerer.setName(SORCERER);
            classes.put(SORCERER, legacySorcerer);

            LoggingManager.warn(CreatureTemplate_Classes.class, "Repairing legacy Sorceror typo");
        }

        // Stores the caller's map itself, not a copy, so later changes by the caller show through
        // here.
        _mapClasses = classes;
    }

    @Deprecated
    public LinkedHashMap<String, GenericCreatureClass> getClasses() {
        // Returns the live map, which is null when there are no classes.
        return _mapClasses;
    }
}
