/*
 * Keeps the in-memory list of feature triggers for a rules library and answers queries by type,
 * name, source, product and tab. It also picks which existing trigger a changed one should sync
 * with. Candidates are enabled triggers with the same name and source type; the choice prefers an
 * exact source and product match, then a source match, then the candidate whose reserved source
 * ranks highest under syncPriorityComparator. That ranking comes from the rules field
 * Rules.Trait.SOURCES, or from a built-in table when that field is empty or cannot be read.
 * Storage operations are left to subclasses, and exports refuse locked entries unless allowed.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.trigger;

import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractTriggerLibraryService extends CommonRulesLibrary<FeatureTrigger> {

    protected static final Logger lg = Logger.getLogger(AbstractTriggerLibraryService.class);

    /**
     * Maps a source name to its rank; a higher number sorts earlier when choosing sync candidates,
     * and every key is offered as a source by getAllTriggerSources.
     */
    protected static final Map<String, Integer> reservedDefaultSources;

    /**
     * Orders reserved sources before all others and higher ranks before lower, so Movement (12)
     * comes before Spells (10). Two non-reserved sources, or sources equal ignoring case, compare
     * as 0. The map lookups are case-sensitive, so "spells" counts as non-reserved.
     */
    public static Comparator<FeatureTrigger> syncPriorityComparator = new Comparator<FeatureTrigger>() {
        @Override
        public int compare(FeatureTrigger o1, FeatureTrigger o2) {
            if (o1.getSource().equalsIgnoreCase(o2.getSource())) {
                return 0;
            }
            if (reservedDefaultSources.containsKey(o1.getSource()) && reservedDefaultSources.containsKey(o2.getSource())) {
                int a = reservedDefaultSources.get(o1.getSource());
                int b = reservedDefaultSources.get(o2.getSource());
                // Returning 1 when a is smaller places o1 after o2, so the higher rank reaches the
                // head of a PriorityQueue; Senses (11) against Movement (12) gives 1.
                return a < b ? 1 : (a == b ? 0 : -1);
            }
            if (reservedDefaultSources.containsKey(o1.getSource()) && !reservedDefaultSources.containsKey(o2.getSource())) {
                return -1;
            }
            if (!reservedDefaultSources.containsKey(o1.getSource()) && reservedDefaultSources.containsKey(o2.getSource())) {
                return 1;
            }
            return 0;
        }
    };

    protected List<FeatureTrigger> featureTriggers = new ArrayList<>();

    static {
        reservedDefaultSources = new HashMap<>();
        HashMap<String, Integer> sourcesFromRules = new HashMap<>();
        try {
            // Any exception from the rules lookup is swallowed and leaves the empty map, so the
            // built-in table below is used.
            sourcesFromRules = (HashMap) Rules.getInstance().getFieldValue("Rules.Trait.SOURCES");
        } catch (Exception e) {
        }
        if (sourcesFromRules.isEmpty()) {
            reservedDefaultSources.put("Movement", 12);
            reservedDefaultSources.put("Senses", 11);
            reservedDefaultSources.put("Spells", 10);
            reservedDefaultSources.put("Abilities", 9);
            reservedDefaultSources.put("Languages", 8);
            reservedDefaultSources.put("Skills", 7);
            reservedDefaultSources.put("Special", 6);
            reservedDefaultSources.put("Feats", 5);
            reservedDefaultSources.put("Features", 4);
            reservedDefaultSources.put("Creature", 3);
            reservedDefaultSources.put("General", 2);
            reservedDefaultSources.put("Source", 1);
        } else {
            // The entries are copied into a new map, so later changes to the rules map do not
            // reach the ranking.
            for (Map.Entry<String, Integer> e : sourcesFromRules.entrySet())
                reservedDefaultSources.put(e.getKey(), e.getValue());
        }
    }


    public AbstractTriggerLibraryService(AbstractApp app) {
        super(app);
        // Runs before any subclass constructor body or field initializer, so an implementation
        // must not rely on its own fields here.
        reloadFromStorage();
    }

    @Override
    public abstract void syncLibWithCommonData();

    /**
     * Attempts to locate other similar triggers for the purpose of syncing new changes
     *
     * @return enabled triggers with the same name and source type as the parameter
     */
    public List<FeatureTrigger> findCandidatesToSyncWith(FeatureTrigger trigger) {
        // Disabled triggers are never candidates, however closely they match by name and source
        // type.
        List<FeatureTrigger> retv = featureTriggers.stream().filter(t -> t.isEnabled() && t.sameNameAndSourceType(trigger)).collect(Collectors.toList());
        return retv;
    }

    /**
     * Returns null when there are no candidates, and when several match at one tier findAny may
     * return any of them. For a trigger with source Feats and product X, a Feats/X candidate wins;
     * failing that, any Feats candidate; failing that, the highest-ranked source, so a Senses
     * candidate beats a General one.
     */
    public FeatureTrigger findMostPrioritizedCandidate(FeatureTrigger trigger) {
        List<FeatureTrigger> sameName = findCandidatesToSyncWith(trigger);
        if (!sameName.isEmpty()) {
            Optional<FeatureTrigger> bestMatch = sameName.stream().filter(trig -> trig.getSource().equalsIgnoreCase(trigger.getSource()) && trig.getProduct().equalsIgnoreCase(trigger.getProduct())).findAny();
            if (bestMatch.isPresent())
                return bestMatch.get();
            Optional<FeatureTrigger> sourceOnlyMatch = sameName.stream().filter(trig -> trig.getSource().equalsIgnoreCase(trigger.getSource())).findAny();
            if (sourceOnlyMatch.isPresent())
                return sourceOnlyMatch.get();
            // Only the head is read; peek gives the least element under syncPriorityComparator,
            // which is the highest reserved rank.
            Queue<FeatureTrigger> customSourcePriority = new PriorityQueue<>(syncPriorityComparator);
            customSourcePriority.addAll(sameName);
            return customSourcePriority.peek();
        }
        return null;
    }

    /**
     * Selects by the same three tiers as the one-argument form and returns null when there are no
     * candidates.
     */
    public FeatureTrigger findMostPrioritizedCandidate(FeatureTrigger trigger, String source) {
        List<FeatureTrigger> sameName = findCandidatesToSyncWith(trigger);
        if (!sameName.isEmpty()) {
            Optional<FeatureTrigger> bestMatch = sameName.stream().filter(trig -> trig.getSource().equalsIgnoreCase(trigger.getSource()) && trig.getProduct().equalsIgnoreCase(trigger.getProduct())).findAny();
            if (bestMatch.isPresent())
                return bestMatch.get();
            Optional<FeatureTrigger> sourceOnlyMatch = sameName.stream().filter(trig -> trig.getSource().equalsIgnoreCase(trigger.getSource())).findAny();
            if (sourceOnlyMatch.isPresent())
                return sourceOnlyMatch.get();
            Queue<FeatureTrigger> customSourcePriority = new PriorityQueue<>(syncPriorityComparator);
            customSourcePriority.addAll(sameName);
            return customSourcePriority.peek();
        }
        return null;
    }


    @Override
    public abstract void addToStorage(FeatureTrigger trigger) throws UserVisibleException;

    @Override
    public abstract List<FeatureTrigger> reloadFromStorage();

    @Override
    public abstract void updateInStorage(FeatureTrigger updatedTrigger) throws IOException, XMLException;

    @Override
    public abstract FeatureTrigger copyInStorage(FeatureTrigger toCopy) throws UserVisibleException;

    @Override
    public abstract void deleteFromStorage(List<FeatureTrigger> triggers) throws IOException, XMLException;

    /**
     * Tries the original name plus a space and a counter, from "new trait 2" up to "new trait
     * 1000". After 999 clashes found by containsSame it returns false, leaving the last attempt as
     * the name.
     */
    protected boolean generateUnusedName(FeatureTrigger trigger) {
        String name = trigger.getName();
        int tries = 1;
        while (tries++ < 1000) {
            trigger.setName(name + " " + tries);
            if (!containsSame(trigger)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void exportToXML(FeatureTrigger t, File location) throws UserVisibleException {
        // Unlike scripts, a locked trigger stops the export with a user-visible message unless
        // D20.ALLOW_EXPORT is set.
        if (!D20.ALLOW_EXPORT && t.isEncrypted()) { //encrypted entry
            throw new UserVisibleException("Locked entry may not be exported." +
                    " \nPlease deselect any features that are locked and try again.");
        }
        super.exportToXML(t, location); //use regular method
    }


    @Override
    public void exportToDirectory(FeatureTrigger trigger, File location) throws UserVisibleException {
        // Name and source are both sanitized and joined by a hyphen, so triggers that share a name
        // but differ in source get separate files: "Dark Vision" from Senses becomes
        // Dark_Vision-Senses.xml.
        String regex = "[^a-zA-Z0-9.-]";
        String fn = (trigger.getName().replaceAll(regex, "_"))
                + "-" + trigger.getSource().replaceAll(regex, "_");
        File file = new File(location.getAbsoluteFile() + File.separator + fn + ".xml");
        exportToXML(trigger, file);
    }

    public abstract FeatureTrigger createInStorage(String filter) throws UserVisibleException;


    /**
     * Only "Item" and "Trait" are recognised; any other filter returns null, and a null filter
     * throws NullPointerException.
     */
    public FeatureTrigger buildDefaultTrigger(String filter) {
        FeatureTrigger trait = null;
        if (filter.equals("Item")) {
            trait = new ItemTemplate();
            trait.setName("new item");
            trait.setSource("source");
        } else if (filter.equals("Trait")) {
            trait = new GenericTrait();
            trait.setName("new trait");
            trait.setSource("source");
        }
        return trait;
    }


    /**
     * True when findSame finds at least one trigger that FeatureTrigger.same considers equal.
     */
    @Override
    public boolean containsSame(FeatureTrigger trigger) {
        return !findSame(trigger).isEmpty();
    }

    @Override
    public List<FeatureTrigger> findSame(FeatureTrigger featureTrigger) {
        return featureTriggers.stream().filter(f -> f.same(featureTrigger)).collect(Collectors.toList());
    }

    /**
     * Hands out the live list, so callers that change it change the library; synchronized covers
     * only the read of the field.
     */
    public synchronized List<FeatureTrigger> getFeatureTriggers() {
        return featureTriggers;
    }

    public void setFeatureTriggers(List<FeatureTrigger> featureTriggers) {
        this.featureTriggers = featureTriggers;
    }

    /**
     * Both forms build a new list; the typed form compares getType exactly, case included.
     */
    public List<FeatureTrigger> getEnabledFeatureTriggers() {
        return featureTriggers.stream().filter(featureTrigger -> featureTrigger.isEnabled()).collect(Collectors.toList());
    }

    public List<FeatureTrigger> getEnabledFeatureTriggers(String type) {
        return featureTriggers.stream().filter(featureTrigger -> featureTrigger.isEnabled() && featureTrigger.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * Names, sources, products and tabs all use the same enabledOnly switch, and duplicates
     * collapse in the returned set.
     */
    public Set<String> getAllTriggerNames(String filter, boolean enabledOnly) {
        if (enabledOnly)
            return getFeatureTriggers().stream()
                    .filter(featureTrigger -> featureTrigger.isEnabled() && featureTrigger.getType().equals(filter))
                    .map(FeatureTrigger::getName)
                    .collect(Collectors.toSet());
        else return getFeatureTriggers().stream()
                .filter(featureTrigger -> featureTrigger.getType().equals(filter))
                .map(FeatureTrigger::getName)
                .collect(Collectors.toSet());
    }

    public Set<String> getAllTriggerSources(String filter, boolean enabledOnly) {
        // Seeds the result with every reserved source, so the set includes them even when no
        // trigger of this type uses them.
        Set<String> results = new HashSet<>(reservedDefaultSources.keySet());
        if (enabledOnly)
            results.addAll(getFeatureTriggers().stream()
                    .filter(featureTrigger -> featureTrigger.isEnabled() && featureTrigger.getType().equals(filter))
                    .map(FeatureTrigger::getSource)
                    .collect(Collectors.toSet()));
        else
            results.addAll(getFeatureTriggers().stream()
                    .filter(featureTrigger -> featureTrigger.getType().equals(filter))
                    .map(FeatureTrigger::getSource)
                    .collect(Collectors.toList()));

        return results;
    }

    public Set<String> getAllTriggerProducts(String filter, boolean enabledOnly) {
        if (enabledOnly)
            return getFeatureTriggers().stream()
                    .filter(featureTrigger -> featureTrigger.isEnabled() && featureTrigger.getType().equals(filter))
                    .map(FeatureTrigger::getProduct)
                    .collect(Collectors.toSet());
        else return getFeatureTriggers().stream()
                .filter(featureTrigger -> featureTrigger.getType().equals(filter))
                .map(FeatureTrigger::getProduct)
                .collect(Collectors.toSet());
    }

    public Set<String> getAllTriggerTabs(String filter, boolean enabledOnly) {
        if (enabledOnly)
            return getFeatureTriggers().stream()
                    .filter(featureTrigger -> featureTrigger.isEnabled() && featureTrigger.getType().equals(filter))
                    .map(FeatureTrigger::getTab)
                    .collect(Collectors.toSet());
        else return getFeatureTriggers().stream()
                .filter(featureTrigger -> featureTrigger.getType().equals(filter))
                .map(FeatureTrigger::getTab)
                .collect(Collectors.toSet());
    }

    /**
     * A null filter returns the full live list; any other value returns a new list of the triggers
     * whose type equals it.
     */
    public synchronized List<FeatureTrigger> getFeatureTriggers(String filter) {
        if (filter == null) {
            return getFeatureTriggers();
        }
        return getFeatureTriggers().stream()
                .filter(featureTrigger -> featureTrigger.getType().equals(filter))
                .collect(Collectors.toList());
    }
}
