package com.ralvavia.temp_extraction.plugin.feature.model.sync;

import com.ralvavia.temp_extraction.plugin.feature.model.LibraryObject;

/**
 * A library entry whose copies on creatures follow the library until they are edited locally.
 * A modified copy keeps its own values; a synchronized one is refreshed from the library.
 */
public abstract class SynchronizableLibraryObject extends LibraryObject {
    private static final long serialVersionUID = 3212770254904335781L;

    private boolean modified;
    private boolean absentInLib;

    public boolean isModified() {
        return modified;
    }

    public void setModified() {
        this.modified = true;
    }

    public void setSynchronized() {
        this.modified = false;
        this.absentInLib = false;
    }

    /**
     * A local entry the library has no counterpart for; it keeps its own values like a modified
     * one.
     */
    public void setAbsentInLib() {
        this.absentInLib = true;
        this.modified = true;
    }
}
