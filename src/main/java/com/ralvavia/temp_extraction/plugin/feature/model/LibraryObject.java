package com.ralvavia.temp_extraction.plugin.feature.model;

import java.io.Serializable;

/**
 * An entry of a rules library (feature, pool, trigger, script, class template). Entries carry
 * their library state: enabled, locked (encrypted), editable, and their id in the library.
 */
public abstract class LibraryObject implements Serializable {
    private static final long serialVersionUID = -2349385113207442153L;

    private boolean enabled;
    private boolean encrypted;
    private boolean editable = true;
    private int idInLib;

    public abstract String getType();

    public abstract String getName();

    public abstract void setName(String name);

    public abstract int getLevel();

    /**
     * True when the other entry stands for the same thing in the library (same name and kind),
     * whatever its content.
     */
    public abstract boolean same(LibraryObject object);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEdiatable() {
        return isEditable();
    }

    public void setEdiatable(boolean editable) {
        setEditable(editable);
    }

    public int getIdInLib() {
        return idInLib;
    }

    public void setIdInLib(int idInLib) {
        this.idInLib = idInLib;
    }

    /**
     * Library state (enabled, locked, editable, id) is not content, so two entries of the same
     * class compare equal here and subclasses compare their own fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
