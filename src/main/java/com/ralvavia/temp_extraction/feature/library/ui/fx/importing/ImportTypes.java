package com.ralvavia.temp_extraction.feature.library.ui.fx.importing;

import java.util.ArrayList;
import java.util.List;

/**
 * What an import does with entries the library already has (same name and kind).
 */
public enum ImportTypes {
    /**
     * The imported entry is added beside the existing ones and starts disabled.
     */
    ADD_AS_NEW("Add as new"),
    /**
     * The imported entry replaces the existing ones.
     */
    MERGE_ALL("Merge all"),
    /**
     * Entries the library already has are not imported.
     */
    SKIP_EXISTING("Skip existing");

    private final String name;

    ImportTypes(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches the display name; anything else gives ADD_AS_NEW, which never loses an entry.
     */
    public static ImportTypes getEnum(String name) {
        for (ImportTypes type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return ADD_AS_NEW;
    }

    public static List<String> listValues() {
        List<String> names = new ArrayList<>();
        for (ImportTypes type : values()) {
            names.add(type.getName());
        }
        return names;
    }
}
