/*
 * Keeps the in-memory template list and the matching stored references in step. reloadFromStorage
 * rebuilds both from the DM's stored templates, while addToStorage, copyInStorage and
 * deleteFromStorage change storage and then both lists. updateInStorage writes a template back
 * through the reference that findReference ties to it. Lookups by name prefer an enabled template,
 * and syncToCreatureClassBinder copies only enabled templates into the binder.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.creatureclasstemplate;

import com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate.StoredCreatureClassTemplateReference;
import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.game.creatureclass.CreatureClassNotInstalledException;
import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The DM's creature and class template library, kept in the DM's stored objects. Enabled
 * templates are installed into the creature class binder, which creatures read their classes
 * from.
 */
public class CreatureClassTemplateLibraryService_DM extends AbstractCreatureClassTemplateLibraryService {

    /**
     * Final, so it is cleared and refilled in place rather than replaced; a reference is only
     * added here once its template was added to the template list.
     */
    private final List<StoredCreatureClassTemplateReference> references = new ArrayList<>();

    public CreatureClassTemplateLibraryService_DM(DM dm) {
        super(dm);
        reloadFromStorage();
    }

    private DM accessDM() {
        return (DM) app;
    }

    @Override
    public void syncLibWithCommonData() {
    }

    /**
     * The enabled template of that name (ignoring case), else any of that name.
     */
    @Override
    public CreatureClassTemplate getCreatureClassTemplate(String name) throws CreatureClassNotInstalledException {
        CreatureClassTemplate found = null;
        for (CreatureClassTemplate template : creatureClassTemplates) {
            if (template.getName().equalsIgnoreCase(name)) {
                if (template.isEnabled()) {
                    return template;
                }
                // A disabled match is only remembered. A later disabled match of the same name
                // replaces it, so with no enabled match the last one in list order is returned.
                found = template;
            }
        }
        if (found == null) {
            throw new CreatureClassNotInstalledException(name);
        }
        return found;
    }

    /**
     * Installs the enabled library templates into the class binder. With overwrite a template
     * replaces the binder's class of the same name; without, only classes the binder lacks are
     * added.
     */
    public void syncToCreatureClassBinder(boolean overwrite) {
        CreatureClassBinder binder = app.accessBinder_CreatureClass();
        if (binder == null) {
            return;
        }
        // Iterating a copy means changes to the library list during installation do not disturb
        // the loop.
        for (CreatureClassTemplate template : new ArrayList<>(creatureClassTemplates)) {
            if (!template.isEnabled()) {
                continue;
            }
            if (overwrite || !binder.hasClass(template.accessName())) {
                binder.addCreatureClassTemplate(template);
            }
        }
    }

    @Override
    public List<CreatureClassTemplate> reloadFromStorage() {
        references.clear();
        creatureClassTemplates.clear();
        try {
            for (StoredCreatureClassTemplateReference ref : accessDM().accessStoredCreatureClassTemplates()) {
                // Each reference has its own try, so one unreadable template is logged and skipped
                // while the others still load. The template is added before its reference, so a
                // failed read adds neither.
                try {
                    creatureClassTemplates.add(ref.accessObject());
                    references.add(ref);
                } catch (IOException | XMLException e) {
                    lg.warn("Unreadable stored class template", e);
                }
            }
        } catch (UserVisibleException e) {
            lg.warn(e.getMessage());
        }
        return getCreatureClassTemplates();
    }

    @Override
    public CreatureClassTemplate createInStorage() {
        CreatureClassTemplate template = buildDefaultCreatureClassTemplate();
        try {
            // A new unused name is only sought when the default name is taken. Any failure,
            // including one from addToStorage, is logged and gives null, so callers must check.
            if (containsSame(template) && !generateUnusedName(template)) {
                throw new UserVisibleException("No free name for a new template");
            }
            addToStorage(template);
        } catch (UserVisibleException e) {
            lg.warn(e.getMessage());
            return null;
        }
        return template;
    }

    @Override
    public void addToStorage(CreatureClassTemplate template) throws UserVisibleException {
        // A template stored without an id gets a random one, so findReference can later match it
        // by id rather than by name.
        if (template.getId() == null) {
            template.setId(UUID.randomUUID().toString());
        }
        StoredCreatureClassTemplateReference reference = new StoredCreatureClassTemplateReference(template);
        // Storage is written before the lists change, so if it throws, neither list gains the
        // template.
        accessDM().addStoredCreatureClassTemplate(reference);
        references.add(reference);
        creatureClassTemplates.add(template);
    }

    @Override
    public void updateInStorage(CreatureClassTemplate template) throws IOException, XMLException {
        StoredCreatureClassTemplateReference reference = findReference(template);
        if (reference == null) {
            throw new IOException("Template is not stored: " + template.getName());
        }
        // The given instance is assigned before the commit, so the write uses it even when the
        // reference held another object with the same id or name.
        reference.assignObject(template);
        reference.setEncrypted(template.isEncrypted());
        reference.commit(false);
    }

    @Override
    public CreatureClassTemplate copyInStorage(CreatureClassTemplate template) throws UserVisibleException {
        CreatureClassTemplate copy = (CreatureClassTemplate) ObjectLibrary.deepCloneUsingSerialization(template);
        // A fresh id keeps findReference from matching the copy to its source. The copy also
        // starts disabled, unencrypted and editable, whatever the source's flags were.
        copy.setId(UUID.randomUUID().toString());
        if (!generateUnusedName(copy)) {
            throw new UserVisibleException("No free name for a copy of " + template.getName());
        }
        copy.setEnabled(false);
        copy.setEncrypted(false);
        copy.setEditable(true);
        addToStorage(copy);
        return copy;
    }

    @Override
    public void deleteFromStorage(List<CreatureClassTemplate> toDelete) throws IOException, XMLException {
        List<StoredCreatureClassTemplateReference> doomed = new ArrayList<>();
        for (CreatureClassTemplate template : toDelete) {
            StoredCreatureClassTemplateReference reference = findReference(template);
            // Templates without a stored reference are left out of the batch, so it never holds
            // null, but they are still removed from the template list below.
            if (reference != null) {
                doomed.add(reference);
            }
        }
        accessDM().accessStoredObjManager().batchDeleteAndRemove(DM.StoredCategory.CTS, doomed);
        references.removeAll(doomed);
        creatureClassTemplates.removeAll(new ArrayList<>(toDelete));
    }

    private StoredCreatureClassTemplateReference findReference(CreatureClassTemplate template) throws IOException, XMLException {
        // The identity pass runs first, so the exact instance wins over another template that
        // shares its id or name.
        for (StoredCreatureClassTemplateReference ref : references) {
            if (ref.accessObject() == template) {
                return ref;
            }
        }
        for (StoredCreatureClassTemplateReference ref : references) {
            CreatureClassTemplate stored = ref.accessObject();
            // With an id, only ids are compared; without one, names are compared ignoring case.
            // For example, an id-less template named "Rogue" matches a stored "rogue".
            if (template.getId() != null ? template.getId().equals(stored.getId()) : stored.getName().equalsIgnoreCase(template.getName())) {
                return ref;
            }
        }
        return null;
    }
}
