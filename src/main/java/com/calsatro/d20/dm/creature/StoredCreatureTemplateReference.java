/*
 * Holds a stored-object reference to a creature template plus cached copies of its name, module
 * name, image ID and team, readable without accessing the template. assignTemplate fills the
 * cache; syncWithTemplate refreshes it from the referenced object.
 */
package com.calsatro.d20.dm.creature;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.storedobject.StoredObjectRef;
import com.lorbenix.common.exception.XMLException;

import java.io.IOException;

public class StoredCreatureTemplateReference extends StoredObjectRef<CreatureTemplate> {
    private short _imageID;
    private String _creatureName;
    private String _creatureModuleName;
    private byte _team;

    public StoredCreatureTemplateReference(CreatureTemplate template) {
        assignTemplate(template);
    }

    /**
     * Setters change only the cached value; the next assignTemplate or syncWithTemplate overwrites
     * it with the template's own.
     */
    public void setImageID(short imageID) {
        this._imageID = imageID;
    }

    public short getImageID() {
        return this._imageID;
    }

    public void setCreatureName(String creatureName) {
        this._creatureName = creatureName;
    }

    public String getCreatureName() {
        return this._creatureName;
    }

    public void setCreatureModuleName(String creatureModuleName) {
        this._creatureModuleName = creatureModuleName;
    }

    public String getCreatureModuleName() {
        return this._creatureModuleName;
    }

    public void setTeam(byte team) {
        this._team = team;
    }

    public byte getTeam() {
        return this._team;
    }

    public void assignTemplate(CreatureTemplate template) {
        assignObject(template);
        this._creatureName = template.getName();
        this._creatureModuleName = template.getModuleName();
        this._imageID = template.getImageID();
        this._team = template.getTeam();
        // The encryption flag follows the template, so each reassignment can change it.
        setEncrypted(template.shouldBeEncrypted());
    }

    /**
     * If accessObject throws, assignTemplate never runs and the cached fields keep their old
     * values.
     */
    public void syncWithTemplate() throws IOException, XMLException {
        assignTemplate(accessObject());
    }

    /**
     * Leaves the name fields null and the image ID and team zero until assignTemplate is called.
     */
    @Deprecated
    public StoredCreatureTemplateReference() {
    }
}
