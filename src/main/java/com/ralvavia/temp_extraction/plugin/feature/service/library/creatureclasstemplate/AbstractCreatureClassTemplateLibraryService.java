/*
 * Keeps creature class templates in a set ordered by name ignoring case, answers lookups by type,
 * name and enabled state, and picks the stored template a given one should sync with. Candidates
 * are enabled entries of the same type and name; one matching source and product is preferred,
 * then one matching source alone, then the first in set order. Exports write XML files named from
 * the template's name and source, and storage operations are left to subclasses.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate;

import com.ralvavia.temp_extraction.plugin.feature.service.library.CommonRulesLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public abstract class AbstractCreatureClassTemplateLibraryService extends CommonRulesLibrary<CreatureClassTemplate> {

    protected static final Logger lg = Logger.getLogger(AbstractCreatureClassTemplateLibraryService.class);
    /**
     * Ordered by CCTComp, by name ignoring case.
     */
    protected Set<CreatureClassTemplate> creatureClassTemplates=new TreeSet<>(new CCTComp());
    /**
     * Every entry ranks alike, so the fallback queue keeps its first entry at the head. It is used
     * only to order the fallback queue.
     */
    public static Comparator<CreatureClassTemplate> syncPriorityComparator = new Comparator<CreatureClassTemplate>() {
        @Override
        public int compare(CreatureClassTemplate o1, CreatureClassTemplate o2) {
            return 0;
        }
    };

    public AbstractCreatureClassTemplateLibraryService(AbstractApp app) {
        super(app);
    }

    @Override
    protected void forceSyncWithCreatures(CreatureClassTemplate t, Set<GenericCreatureModel> creatureModels) {
        lg.debug("Syncing " + t.getName());
        // After a binder sync, the installed template of this name in the DM library is disabled
        // and then re-enabled. The app must be a DM or the cast fails.
        try {
            ((DM) this.app).accessCreatureClassTemplateLibrary().syncToCreatureClassBinder(false);
            ((DM) app).accessCreatureClassTemplateLibrary().getCreatureClassTemplate(t.getName()).setEnabled(false);
            ((DM) app).accessCreatureClassTemplateLibrary().getCreatureClassTemplate(t.getName()).setEnabled(true);
        } catch (CreatureClassNotInstalledException e) {
            // A template that is not installed is only printed here, and the creature loop below
            // still runs.
            e.printStackTrace();
        }
        for (GenericCreatureModel gcm : creatureModels) {
            // Each creature's class is matched first by the template's own name, then by the name
            // it is a variant of. The matched class gets its transient references restored from t,
            // and a creature with neither match is only logged.
            if (gcm.getTemplate().getClasses().accessClass(t.getName()) != null) {
                gcm.getTemplate().getClasses().accessClass(t.getName()).restoreTransientReferences(t);
            } else if (t.accessVariantOfClass() != null && gcm.getTemplate().getClasses().accessClass(t.accessVariantOfClass()) != null) {
                gcm.getTemplate().getClasses().accessClass(t.accessVariantOfClass()).restoreTransientReferences(t);
            } else {
                lg.debug("didn't find class " + t.getName());
            }
        }
    }
    public abstract CreatureClassTemplate getCreatureClassTemplate(String name) throws CreatureClassNotInstalledException;
    @Override
    public abstract void syncLibWithCommonData();

    public List<CreatureClassTemplate> findCandidatesToSyncWith(CreatureClassTemplate cts){
        List<CreatureClassTemplate> cts1;
        // The name is matched ignoring case, but the type must match exactly, and disabled entries
        // are never candidates.
        cts1 = this.creatureClassTemplates.stream().filter(t->t.isEnabled() && t.getType().equals(cts.getType()) && t.getName().equalsIgnoreCase(cts.getName())).collect(Collectors.toList());
        return cts1;
    }

    public CreatureClassTemplate findMostPrioritizedCandidate(CreatureClassTemplate cts){
        // Example: for target "fighter" with source A and product P, enabled entries (A, Q) and
        // (A, P) yield (A, P). Entries (A, Q) and (B, P) yield (A, Q) on source alone, and a lone
        // (B, Q) is returned as the first queued.
        List<CreatureClassTemplate> sameName = findCandidatesToSyncWith(cts);
        if(!sameName.isEmpty()){

            Optional<CreatureClassTemplate> bestMatch = sameName.stream()
                    .filter(trig->trig.getSource().equalsIgnoreCase(cts.getSource()) && trig.getProduct().equalsIgnoreCase(cts.getProduct()))
                    .findAny();
            if (bestMatch.isPresent()) {
                return bestMatch.get();
            }
            Optional<CreatureClassTemplate> sourceOnlyMatch = sameName.stream()
                    .filter(trig->trig.getSource().equalsIgnoreCase(cts.getSource()))
                    .findAny();
            if (sourceOnlyMatch.isPresent()) {
                return sourceOnlyMatch.get();
            }
            // The queue receives sameName in set order, and because syncPriorityComparator ranks
            // all entries alike, peek yields the first of them.
            Queue<CreatureClassTemplate> customSourcePriority = new PriorityQueue<>(syncPriorityComparator);
            customSourcePriority.addAll(sameName);
            return customSourcePriority.peek();
        }
        return null;
    }

    @Override
    public abstract void addToStorage(CreatureClassTemplate type) throws UserVisibleException;

    @Override
    public abstract List<CreatureClassTemplate> reloadFromStorage();

    @Override
    public abstract void updateInStorage(CreatureClassTemplate type) throws IOException, XMLException;

    @Override
    public abstract CreatureClassTemplate copyInStorage(CreatureClassTemplate target) throws UserVisibleException;

    @Override
    public abstract void deleteFromStorage(List<CreatureClassTemplate> libraryEntries) throws IOException, XMLException;

    /**
     * Renames trigger in place, appending " 2", " 3" and so on up to " 1000", and stops at the
     * first name containsSame does not find. That makes 999 tries.
     */
    protected boolean generateUnusedName(CreatureClassTemplate trigger)
    {
        String name = trigger.getName();
        int tries = 1;
        // tries is raised before the suffix is built, so the first name tried is "name 2", never
        // "name 1".
        while (tries++ < 1000) {
            trigger.setName(name + " " + tries);
            if (!containsSame(trigger)) {
                return true;
            }
        }
        // On failure the template keeps the last name tried, the one ending in " 1000".
        return false;
    }

    @Override
    public void exportToXML(CreatureClassTemplate t, File location) throws UserVisibleException {
        // Encrypted templates are refused unless D20.ALLOW_EXPORT is set; all others go to the
        // inherited export.
        if(!D20.ALLOW_EXPORT && t.isEncrypted()){
            throw new UserVisibleException("Locked entry may not be exported. \nPlease deselect any features that are locked and try again.");
        }
        super.exportToXML(t, location);
    }
    @Override
    public void exportToDirectory(CreatureClassTemplate cts, File location) throws UserVisibleException {
        // Every character other than ASCII letters, digits, dot and hyphen becomes an underscore.
        // For example, name "Dark Elf" with source "Core: 3" gives "Dark_Elf-Core__3.xml" inside
        // location.
        String regex = "[^a-zA-Z0-9.-]";
        String fn = "";
         if(cts.getSource() != null){
             fn = cts.getName().replaceAll(regex, "_") + "-" + cts.getSource().replaceAll(regex, "_");
         } else {
             fn = cts.getName().replaceAll(regex, "_");
         }
        File file = new File(location.getAbsoluteFile() + File.separator + fn + ".xml");
        this.exportToXML(cts, file);
    }

    public CreatureClassTemplate buildDefaultCreatureClassTemplate(){
        CreatureClassTemplate cts = new CreatureClassTemplate("New Template", 0.0f, new byte[0], "d8", "", new String[0]);
        cts.setSource("source");
        // The random UUID gives each new template a distinct id even when names repeat.
        cts.setId(UUID.randomUUID().toString());
        return cts;
    }

    @Override
    public boolean containsSame(CreatureClassTemplate cts) {
        if (cts == null) {
            return false;
        }
        // Sameness is decided by each template's same method, not by the name ordering of the set.
        return !this.findSame(cts).isEmpty();
    }

    @Override
    public List<CreatureClassTemplate> findSame(CreatureClassTemplate cts) {
        return this.creatureClassTemplates.stream().filter(t->t.same(cts)).collect(Collectors.toList());
    }

    public synchronized List<CreatureClassTemplate> getCreatureClassTemplates() {
        // The copy is taken under the lock, so callers may sort or change the list without
        // touching the set.
        return new ArrayList<>(this.creatureClassTemplates);
    }

    public synchronized List<CreatureClassTemplate> getCreatureClasstemplates(String filter) {
        if (filter == null) {
            return this.getCreatureClassTemplates();
        }
        // Unlike the candidate search, this matches the name exactly, including case.
        return this.getCreatureClassTemplates().stream().filter(cct->cct.getName().equals(filter)).collect(Collectors.toList());
    }

    public void setCreatureClassTemplates(List<CreatureClassTemplate> cts) {
        // A new set with the same comparator replaces the old one, and the same object listed
        // twice is stored once.
        this.creatureClassTemplates = new TreeSet<>(new CCTComp());
        this.creatureClassTemplates.addAll(cts);
    }

    public List<CreatureClassTemplate> getEnabledCreateClassTemplates() {
        return this.creatureClassTemplates.stream().filter(t->t.isEnabled()).collect(Collectors.toList());
    }

    public List<CreatureClassTemplate> getEnabledFCreatureClassTemplates(String type) {
        return this.creatureClassTemplates.stream().filter(t->t.isEnabled() && t.getType().equals(type)).collect(Collectors.toList());
    }

    /**
     * filter is compared with the template type, not its name. The result set drops repeated
     * names, so two matching templates named "Bard" yield one entry.
     */
    public Set<String> getAllCreatureClassTemplateNames(String filter, boolean enabledOnly) {
        Set<String> result = null;
        if(enabledOnly){
            result =  this.getCreatureClassTemplates().stream()
                    .filter(template -> template.isEnabled() && template.getType().equals(filter))
                    .map(CreatureClassTemplate::getName)
                    .collect(Collectors.toSet());

        }else{
            result = this.getCreatureClassTemplates().stream()
                    .filter(template -> template.getType().equals(filter))
                    .map(CreatureClassTemplate::getName)
                    .collect(Collectors.toSet());
        }
        return result;
    }

    @Override
    public abstract CreatureClassTemplate createInStorage();

    public Set<String> getAllCreatureClassTemplateSourses(String typeCts, boolean b) {
        return null;
    }

    public Set<String> getAllCreatureClassTemplateProducts(String typeCts, boolean b) {
        return null;
    }

    class CCTComp implements Comparator<CreatureClassTemplate>{

        @Override
        public int compare(CreatureClassTemplate cct1, CreatureClassTemplate cct2) {
            // Entries of the same name stay apart, as the library keeps same entries side by side.
            int byName = String.CASE_INSENSITIVE_ORDER.compare(cct1.getName(), cct2.getName());
            // Example: "bard" sorts before "Cleric" because case is ignored, and two objects both
            // named "Bard" are ordered by identity hash.
            return byName != 0 ? byName : Integer.compare(System.identityHashCode(cct1), System.identityHashCode(cct2));
        }
    }

}
