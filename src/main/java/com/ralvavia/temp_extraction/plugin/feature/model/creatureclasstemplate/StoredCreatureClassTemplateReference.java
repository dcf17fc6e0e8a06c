package com.ralvavia.temp_extraction.plugin.feature.model.creatureclasstemplate;

import com.calsatro.d20.common.game.creatureclass.CreatureClassTemplate;
import com.calsatro.storedobject.StoredObjectRef;

/**
 * Handle of one creature class template kept in the DM's stored objects; the lock flag follows
 * the template's own.
 */
public class StoredCreatureClassTemplateReference extends StoredObjectRef<CreatureClassTemplate> {

    public StoredCreatureClassTemplateReference(final CreatureClassTemplate template) {
        assignObject(template);
        setEncrypted(template.isEncrypted());
    }
}
